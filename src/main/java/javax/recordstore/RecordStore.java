package javax.recordstore;

import com.telbelia.j2em.Emulator;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Esta clase se utiliza para implementar un almacén de registros (record store) que sirve como base de datos.
 * Gestiona una colección de registros (arreglos de bytes) identificados por un ID único (índice base 1).
 * Los datos se persisten automáticamente en el sistema de archivos a través de {@link Emulator}.
 */
public final class RecordStore {

    /**
     * This caches every store that was opened or created, keyed by name. Repeated opens of the
     * same name return the same instance, and entries are never removed.
     */
    private static Map<String, RecordStore> stores = new HashMap<>();

    private String name;

    private ArrayList<byte[]> records;

    private boolean open;

    private long lastModified;

    private int version;

    /**
     * A new store starts open, empty and at version 0. Nothing reaches disk until the first add or
     * set calls save.
     */
    private RecordStore(String name) {
        this.name = name;
        records = new ArrayList<>();
        open = true;
        lastModified = System.currentTimeMillis();
        version = 0;
    }

    /**
     * Verifica que el almacén de registros esté abierto. Lanza una excepción si está cerrado.
     *
     * @throws RecordStoreNotOpenException si el almacén de registros no está abierto
     */
    private void ensureOpen() throws RecordStoreNotOpenException {
        if (!open) {
            throw new RecordStoreNotOpenException();
        }
    }

    /**
     * Guarda el estado actual del almacén de registros en el sistema de archivos.
     * Actualiza el timestamp de última modificación e incrementa la versión del almacén.
     *
     * @throws RecordStoreException si no se pudo escribir el archivo
     */
    private void save() throws RecordStoreException {
        // Version and timestamp advance before the write, so they stay advanced in memory even
        // when the write then fails.
        lastModified = System.currentTimeMillis();
        version++;
        File file = Emulator.getInstance().getFile(name);
        // This creates any missing parent directories, so the first save of a store does not fail
        // when opening the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(fos)) {
            // File layout is int version, long timestamp, int slot count, then for each slot an
            // int length and its bytes. Example: slots [1,2] and empty take 4+8+4+(4+2)+4 = 26
            // bytes.
            dos.writeInt(version);
            dos.writeLong(lastModified);
            final int count = records.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                byte[] r = records.get(i);
                if (r != null) {
                    dos.writeInt(r.length);
                    dos.write(r);
                } else {
                    // -1 marks an empty slot. loadRecordStore turns it back into null, so record
                    // IDs keep their positions.
                    dos.writeInt(-1);
                }
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            throw new RecordStoreException();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new RecordStoreException();
        }
    }

    /**
     * Agrega un nuevo registro al almacén de registros utilizando los datos del arreglo pasado.
     * El registro se inserta en la primera posición libre disponible.
     *
     * @param data el arreglo de datos a colocar en el registro
     * @param offset el índice del arreglo de datos desde el que se copia
     * @param numBytes el número de bytes del arreglo de datos para copiar en este registro
     * @return el ID del registro recién añadido al almacén de registros (basado en 1)
     * @throws RecordStoreNotOpenException si el almacén de registros no está abierto
     * @throws RecordStoreException si no se pudo guardar el almacén
     */
    public final int addRecord(byte[] data, int offset, int numBytes)
            throws RecordStoreException {
        // The copy runs before ensureOpen, so a bad offset or length throws from arraycopy, or a
        // negative size throws from new, even on a closed store. Copying keeps later changes to
        // the caller's array out of the record.
        byte[] newData = new byte[numBytes];
        System.arraycopy(data, offset, newData, 0, numBytes);
        ensureOpen();
        int recordIdx = 0;
        // This takes the first empty slot, so IDs of emptied records are reused. Example: slots
        // [a, null, c] give ID 2. With no empty slot the loop ends at size and the record is
        // appended.
        for (recordIdx = 0; recordIdx < records.size(); recordIdx++) {
            if (records.get(recordIdx) == null) {
                break; // Encontrado slot vacío, salir del bucle
            }
        }
        recordIdx = recordIdx + 1; // Convertir a base 1
        if (recordIdx <= records.size()) {
            records.set(recordIdx - 1, newData);
        } else {
            records.add(newData);
        }
        save();
        return recordIdx; // ID del registro (base 1)
    }

    /**
     * Retorna el número de registros que existen en el almacén de registros actual.
     *
     * @return el número de registros actualmente en el almacén de registros
     * @throws RecordStoreNotOpenException si el almacén de registros no está abierto
     */
    public final int getNumRecords() throws RecordStoreNotOpenException {
        ensureOpen();
        // Empty slots are counted too, so this is the highest valid ID rather than the number of
        // stored records.
        return records.size();
    }

    /**
     * Retorna los datos almacenados en el registro especificado.
     *
     * @param index un índice del registro válido, basado en 1, que corresponde al registro a recuperar
     * @return el contenido del registro encontrado
     * @throws RecordStoreNotOpenException si el almacén de registros no está abierto
     * @throws InvalidRecordIndexException si el índice del registro es cero o negativo, o mayor que el número de registros
     * @throws RecordStoreException si el registro está vacío
     */
    public final byte[] getRecord(int index) throws RecordStoreException {
        ensureOpen();
        if ((index <= 0) || (index > records.size())) {
            throw new InvalidRecordIndexException();
        }
        byte[] data = records.get(index - 1);
        // An empty slot inside the range raises the plain RecordStoreException, not
        // InvalidRecordIndexException.
        if (data == null) {
            throw new RecordStoreException();
        }
        // The stored array itself is returned. Writing into it changes the record in memory
        // without saving.
        return data;
    }

    /**
     * Abre (y posiblemente crea) un almacén de registros asociado con el nombre dado.
     * Si el almacén no existe y createIfNecessary es true, se crea uno nuevo.
     *
     * @param name el nombre del almacén de registros a abrir
     * @param createIfNecessary si es true, se crea el almacén de registros si no existe
     * @return el RecordStore referenciado (null si no existe, o no se puede leer, y createIfNecessary es false)
     */
    public static RecordStore openRecordStore(String name, boolean createIfNecessary) {
        // Lookup order is the cache, then the file, then a new empty store when allowed.
        RecordStore store = stores.get(name);
        if (store == null) {
            store = loadRecordStore(name);
            if (store != null) {
                // Only successful loads are cached, so a missing or unreadable file is tried again
                // on every open.
                stores.put(name, store);
            }
        }
        if ((store == null) && createIfNecessary) {
            // A store created here replaces an unreadable file on its first save, starting again
            // from version 1.
            store = new RecordStore(name);
            stores.put(name, store);
        }
        return store;
    }

    /**
     * Establece el contenido del registro del almacén de registros con los bytes pasados.
     * Reemplaza completamente los datos existentes del registro.
     *
     * @param recordId el ID del registro a establecer; debe ser un valor positivo válido
     * @param data el arreglo de datos nuevo para almacenar en el registro
     * @param offset el índice del arreglo de datos desde el que se copia
     * @param numBytes el número de bytes a copiar
     * @throws RecordStoreNotOpenException si el almacén de registros no está abierto
     * @throws InvalidRecordIndexException si el ID del registro es menor o igual a cero, o si el registro no existe
     * @throws RecordStoreException si no se pudo guardar el almacén
     */
    public final void setRecord(int recordId, byte[] data, int offset,
            int numBytes)
            throws RecordStoreException {
        ensureOpen();
        // There is no null check here, so setRecord can fill an emptied slot, but it cannot extend
        // past the last slot. Unlike addRecord, the range is checked before the copy.
        if ((recordId <= 0) || (recordId > records.size())) {
            throw new InvalidRecordIndexException();
        }
        byte[] newData = new byte[numBytes];
        System.arraycopy(data, offset, newData, 0, numBytes);
        records.set(recordId - 1, newData);
        save();
    }

    /**
     * Método estático para cargar un almacén de registros desde el sistema de archivos.
     *
     * @param name el nombre del almacén de registros a cargar
     * @return el RecordStore cargado, o null si el archivo no existe o no se puede leer
     */
    private static RecordStore loadRecordStore(String name) {
        File file = Emulator.getInstance().getFile(name);
        RecordStore store = null;
        if (file.exists()) {
            // If opening the file fails, store is still null, so the empty FileNotFoundException
            // handler ends with null returned.
            try (FileInputStream fis = new FileInputStream(file);
                    DataInputStream dis = new DataInputStream(fis)) {
                store = new RecordStore(name);
                store.version = dis.readInt();
                store.lastModified = dis.readLong();
                int count = dis.readInt();
                // count comes from the file. ensureCapacity only presizes, and a short file still
                // ends the loop with an IOException.
                store.records.ensureCapacity(count);
                for (int i = 0; i < count; i++) {
                    int size = dis.readInt();
                    byte[] data = null;
                    // -1 restores an empty slot written by save.
                    if (size != -1) {
                        data = new byte[size];
                        dis.readFully(data);
                    }
                    store.records.add(data);
                }
            } catch (FileNotFoundException fnfe) {
            } catch (IOException ioe) {
                // An IOException, including end of file on a truncated file, drops the partly read
                // store and reports null.
                ioe.printStackTrace();
                store = null;
            }
        }
        return store;
    }
}
