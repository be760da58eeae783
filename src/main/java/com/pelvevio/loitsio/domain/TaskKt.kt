package com.pelvevio.loitsio.domain
