// Stand-in for SQLCipher's Cursor (net.sqlcipher). The served SQLCipher AAR holds only Android
// devices' native libraries, which cannot load on this host, so this hands on to Android's own
// cursor (android.database.sqlite, which Robolectric runs).
package net.sqlcipher

interface Cursor : android.database.Cursor

internal class CursorOf(cursor: android.database.Cursor) : android.database.CursorWrapper(cursor), Cursor
