package javax.recordstore;

/**
 * Esta clase se utiliza para implementar la excepción lanzada cuando se especifica un índice de registro no válido.
 */
public final class InvalidRecordIndexException extends RecordStoreException {}
