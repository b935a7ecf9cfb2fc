package alpha.core.model;

/**
 * Marker interface of item beans
 */
public interface ItemContract {

}
