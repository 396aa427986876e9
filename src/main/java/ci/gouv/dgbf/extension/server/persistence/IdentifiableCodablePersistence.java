package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.persistence.entity.IdentifiableCodable;

import java.util.Collection;
import java.util.Set;

/**
 * Adds lookups by code to identifier-based persistence. In the abstract implementation,
 * isExistByCode is true only when exactly one instance has the code.
 */
public interface IdentifiableCodablePersistence<T extends IdentifiableCodable> extends IdentifiablePersistence<T> {

    /**
     * Obtenir l'instance possédant un code spécifique.
     *
     * @param code code
     * @return instance
     */
    T getByCode(String code);

    /**
     * Obtenir les instances possédant des codes spécifiques.
     *
     * @param codes codes
     * @return instances
     */
    Collection<T> getByCodes(Set<String> codes);

    /**
     * Vis vis de l'idnetifiant spécifié est-un code ?
     *
     * @param code code
     * @return true si c'est un code , false sinon
     */
    boolean isExistByCode(String code);

    /**
     * Obtenir l'identifiant de l'instance possédant un code spécifié.
     *
     * @param code
     * @return identifiant
     */
    String getIdentifierByCode(String code);

}
