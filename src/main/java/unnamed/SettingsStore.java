package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Helper to store application settings in the "settings" RMS store.
 * 
 */
public final class SettingsStore {

    /**
     * Finds a record id from the settings store by given key.
     * 
     * @param key Key to find
     * @return Record id of the given key
     * @throws InvalidRecordIDException if no record has the given key.
     * @throws RecordStoreNotOpenException if the record store is not open.
     * @throws RecordStoreFullException If the operation cannot be completed
     *             because the record store has no more room.
     * @throws RecordStoreException A record store-related exception occurred.
     */
    private static int findRecordId(final String key)
            throws RecordStoreNotOpenException, RecordStoreFullException,
            RecordStoreException {
        // Opens its own handle on the store, so a caller that already has it open gets a second
        // handle; RMS counts opens, and each close here undoes only this one.
        RecordStore rs = null;
        RecordEnumeration enu = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            enu = rs.enumerateRecords(new RecordFilter() {
                // Each record starts with a UTF key; a record whose key cannot be read is treated
                // as non-matching, not as an error.
                public final boolean matches(byte[] candidate) {
                    DataInputStream din = new DataInputStream(
                            new ByteArrayInputStream(candidate, 0,
                                    candidate.length));
                    try {
                        String k = din.readUTF();
                        if (!k.equals(key)) {
                            return false;
                        }
                    } catch (IOException e) {
                        return false;
                    }
                    return true;
                }
            }, null, false);
            // With no match nextRecordId throws InvalidRecordIDException, which callers use to
            // mean the key is absent. With duplicate keys one of the matching records is returned.
            return enu.nextRecordId();
        } finally {
            if (enu != null) {
                enu.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    /**
     * Encodes key and value in byte arrays.
     * 
     * @param key Key to encode
     * @param value Value to encode
     * @return encoded data in byte array
     * @throws IOException if encoding fails
     */
    private static byte[] encodeKeyValue(final String key, final String value)
            throws IOException {
        // The record layout is two writeUTF strings, key first then value; findRecordId and
        // getSetting read it in that order.
        final ByteArrayOutputStream bout = new ByteArrayOutputStream(128);
        final DataOutputStream dout = new DataOutputStream(bout);
        dout.writeUTF(key);
        dout.writeUTF(value);
        dout.flush();
        return bout.toByteArray();
    }

    /**
     * Stores a String value in the settings RMS store with the given key. If
     * value with given key already exists, it will be replaced.
     * 
     * @param key Key for the value
     * @param value Value to store
     * @throws IOException if encoding fails
     * @throws RecordStoreNotFoundException if the named the record store could
     *             not be found.
     * @throws RecordStoreException A record store-related exception occurred.
     */
    public static void putSetting(final String key, final String value)
            throws IOException, RecordStoreException,
            RecordStoreNotFoundException {
        RecordStore rs = null;
        try {
            // The store is created if absent, so the first put works on an empty store.
            rs = RecordStore.openRecordStore("settings", true);
            final byte[] rec = encodeKeyValue(key, value);
            try {
                // Replacing an existing record keeps one record per key; an absent key falls
                // through to addRecord.
                rs.setRecord(findRecordId(key), rec, 0, rec.length);
            } catch (InvalidRecordIDException irie) {
                rs.addRecord(rec, 0, rec.length);
            }
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    /**
     * Returns a String value from the application settings RMS store.
     * 
     * @param key Key for the value
     * @throws RecordStoreNotFoundException if the named the record store could
     *             not be found.
     * @throws RecordStoreException A record store-related exception occurred,
     *             including an InvalidRecordIDException if the key is not
     *             stored.
     * @throws IOException if decoding fails
     * @return stored String value
     */
    public static String getSetting(final String key)
            throws RecordStoreException, RecordStoreNotFoundException,
            IOException {
        RecordStore rs = null;
        try {
            // Opens without creating, so reading before any put throws
            // RecordStoreNotFoundException.
            rs = RecordStore.openRecordStore("settings", false);
            final byte[] val = rs.getRecord(findRecordId(key));
            final DataInputStream din = new DataInputStream(
                    new ByteArrayInputStream(val, 0, val.length));
            // skip key
            din.readUTF();
            // read value
            String v = din.readUTF();
            return v;
        } finally {
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    /**
     * Stores a boolean value in the settings RMS store with the given key. If
     * value with given key already exists, it will be replaced.
     * 
     * @param key Key for the value
     * @param value Value to store
     * @throws IOException If encoding fails.
     * @throws RecordStoreFullException If the operation cannot complete because
     *             the record store has no more room.
     * @throws RecordStoreNotFoundException if the named the record store could
     *             not be found.
     * @throws RecordStoreException A record store-related exception occurred.
     */
    public static void putBoolean(final String key, final boolean value)
            throws IOException, RecordStoreException,
            RecordStoreNotFoundException {
        putSetting(key, String.valueOf(value));
    }

    /**
     * Returns a boolean value from the application settings RMS store. If value
     * with given key does not yet exist, <b>defaultValue</b> will be returned.
     * 
     * @param key Key for the value
     * @param defaultValue Default value to return if not found
     * @return boolean value
     */
    public static boolean getBoolean(final String key,
            final boolean defaultValue) {
        try {
            // Only the exact text "true" is true; any other stored text gives false, not the
            // default.
            return getSetting(key).equals(String.valueOf(true));
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Stores a int value in the settings RMS store with the given key. If value
     * with given key already exists, it will be replaced.
     * 
     * @param key Key for the value
     * @param value Value to store
     * @throws IOException if encoding fails
     * @throws RecordStoreNotFoundException if the named the record store could
     *             not be found.
     * @throws RecordStoreException A record store-related exception occurred.
     */
    public static void putInt(final String key, final int value)
            throws IOException, RecordStoreException,
            RecordStoreNotFoundException {
        putSetting(key, String.valueOf(value));
    }

    /**
     * Returns an int value from the application settings RMS store. If value
     * with given key does not yet exist or is not a number,
     * <b>defaultValue</b> will be returned.
     * 
     * @param key Key for the value
     * @param defaultValue Default value to return if not found
     * @return int value
     */
    public static int getInt(final String key, final int defaultValue) {
        try {
            // A stored value that is not an integer makes parseInt fail, which also returns the
            // default.
            return Integer.parseInt(getSetting(key));
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
