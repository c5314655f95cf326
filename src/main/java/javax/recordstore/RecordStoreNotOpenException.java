package javax.recordstore;

/**
 * Esta clase se utiliza para implementar la excepción lanzada cuando se solicita una operación en un almacén de registros que está cerrado.
 */
public final class RecordStoreNotOpenException extends RecordStoreException {}
