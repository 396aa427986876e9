package ci.gouv.dgbf.extension.server.persistence.entity;

/**
 * Entity keyed by a String identifier that also carries a code.
 */
public interface IdentifiableCodable extends Identifiable {

}
