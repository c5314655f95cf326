package javax.recordstore;

/**
 * Esta clase se utiliza para implementar una excepción general relacionada con la clase RecordStore.
 */
public class RecordStoreException extends Exception {}
