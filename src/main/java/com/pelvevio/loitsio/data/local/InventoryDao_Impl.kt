package com.pelvevio.loitsio.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.pelvevio.loitsio.data.local.entities.OwnedItemEntity

import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class InventoryDao_Impl(
  __db: RoomDatabase,
) : InventoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfOwnedItemEntity: EntityInsertAdapter<OwnedItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOwnedItemEntity = object : EntityInsertAdapter<OwnedItemEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `owned_items` (`itemId`,`isEquipped`,`purchasedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OwnedItemEntity) {
        statement.bindText(1, entity.itemId)
        val _tmp: Int = if (entity.isEquipped) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.purchasedAt)
      }
    }
  }

  public override suspend fun insertOwnedItem(item: OwnedItemEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOwnedItemEntity.insert(_connection, item)
  }

  public override fun getOwnedItems(): Flow<List<OwnedItemEntity>> {
    val _sql: String = "SELECT * FROM owned_items"
    return createFlow(__db, false, arrayOf("owned_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfIsEquipped: Int = getColumnIndexOrThrow(_stmt, "isEquipped")
        val _columnIndexOfPurchasedAt: Int = getColumnIndexOrThrow(_stmt, "purchasedAt")
        val _result: MutableList<OwnedItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OwnedItemEntity
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpIsEquipped: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEquipped).toInt()
          _tmpIsEquipped = _tmp != 0
          val _tmpPurchasedAt: Long
          _tmpPurchasedAt = _stmt.getLong(_columnIndexOfPurchasedAt)
          _item = OwnedItemEntity(_tmpItemId,_tmpIsEquipped,_tmpPurchasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setEquipped(itemId: String, equipped: Boolean): Unit {
    val _sql: String = "UPDATE owned_items SET isEquipped = ? WHERE itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (equipped) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unequipItems(itemIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE owned_items SET isEquipped = 0 WHERE itemId IN (")
    val _inputSize: Int = itemIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in itemIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unequipAll(): Unit {
    val _sql: String = "UPDATE owned_items SET isEquipped = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllOwnedItems(): Unit {
    val _sql: String = "DELETE FROM owned_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
