package ci.gouv.dgbf.extension.server.persistence.entity;

/**
 * Entity keyed by a String identifier.
 */
public interface Identifiable {

    String getIdentifier();

}
