package mtopsdk.mtop.domain;

/**
 * Marker for objects the mtop SDK hands around as data.
 */
public interface IMTOPDataObject {
}
