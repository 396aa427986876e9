/*
 * Adds code-based lookups on top of identifier-based persistence: listing every code, fetching one
 * or several entities by code, testing whether a code exists and reading the identifier for a
 * code. Each public method delegates to a protected process method and then logs the outcome at
 * FINER using the inherited name. Each process method builds a JPQL string from getEntityName and
 * getCodeFieldName, then binds a parameter named after the code field. The all-codes query is
 * built once per instance, registered as a named query on the entity manager factory, and its
 * identifier cached in a field.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.persistence.entity.IdentifiableCodable;
import ci.gouv.dgbf.extension.server.persistence.query.SingleResultGetter;

import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractIdentifiableCodablePersistence<T extends IdentifiableCodable> extends AbstractIdentifiablePersistence<T> implements IdentifiableCodablePersistence<T> {

    private static final Logger LOGGER = Logger.getLogger(AbstractIdentifiableCodablePersistence.class.getName());

    /**
     * Null until the first getAllCodes call, which goes through getReadAllCodesQueryIdentifier and
     * stores the registered query name here.
     */
    protected String readAllCodesQueryIdentifier;

    /**
     * Serves both as the JPQL attribute path and as the bound parameter name, so an override
     * changes predicates and setParameter calls together.
     */
    protected String getCodeFieldName() {
        return "code";
    }

    public List<String> getAllCodes() {
        List<String> codes = getEntityManager().createNamedQuery(getReadAllCodesQueryIdentifier(), String.class).getResultList();
        LOGGER.log(Level.FINER,"Tous les codes {0} obtenus. #{1}",new Object[]{name,codes.size()});
        return codes;
    }

    /**
     * The field is set before the named query is registered, so registration happens only on the
     * first call per instance and later calls just return the cached name.
     */
    String getReadAllCodesQueryIdentifier() {
        if(readAllCodesQueryIdentifier == null) {
            readAllCodesQueryIdentifier = buildReadAllCodesQueryIdentifier();
            getEntityManager().getEntityManagerFactory().addNamedQuery(readAllCodesQueryIdentifier, buildReadAllCodesQuery());
            LOGGER.log(Level.FINER,"Identifiant requête de lecture de tous les codes de {0} ajouté. {1}",new Object[]{name,readAllCodesQueryIdentifier});
        }
        return readAllCodesQueryIdentifier;
    }

    String buildReadAllCodesQueryIdentifier() {
        // For an entity class Ministry this gives "Ministry.readAllCodes".
        return String.format("%s.readAllCodes",getIdentifiableClass().getSimpleName());
    }

    TypedQuery<String> buildReadAllCodesQuery() {
        // The indexed format swaps argument order: entity Ministry with field code gives "SELECT
        // t.code FROM Ministry t".
        return getEntityManager().createQuery(String.format("SELECT t.%2$s FROM %1$s t", getEntityName(),getCodeFieldName()), String.class);
    }

    @Override
    public T getByCode(String code) {
        T identifiable = processGetByCode(code);
        LOGGER.log(Level.FINER,"{0} obtenu. code = {1}, instance nulle = {2}",new Object[]{name,code,identifiable == null});
        return identifiable;
    }

    protected T processGetByCode(String code) {
        // With buildWhereByCodeSuffix the string becomes, for Ministry, "SELECT t FROM Ministry t
        // WHERE t.code = :code", and the parameter "code" receives the argument.
        return new SingleResultGetter<T>(getEntityManager().createQuery("SELECT t FROM " + getEntityName()+buildWhereByCodeSuffix(), getIdentifiableClass())
                .setParameter(getCodeFieldName(), code)).get();
    }

    String formatFieldCodeEqualsPredicate(String variableName) {
        // The field name is reused as the parameter name: variable t gives "t.code = :code".
        return String.format("%1$s.%2$s = :%2$s", variableName,getCodeFieldName());
    }

    String formatFieldCodeEqualsPredicate() {
        return formatFieldCodeEqualsPredicate("t");
    }

    String buildWhereByCodeSuffix() {
        return " t WHERE "+formatFieldCodeEqualsPredicate();
    }

    String formatFieldCodeInPredicate(String variableName) {
        // Variable t gives "t.code IN :code"; processGetByCodes binds the whole set as a single
        // collection parameter, without the batching done by buildQueryWherePredicateParameterIn.
        return String.format("%1$s.%2$s IN :%2$s", variableName,getCodeFieldName());
    }

    String formatFieldCodeInPredicate() {
        return formatFieldCodeInPredicate("t");
    }

    String buildWhereByCodeInSuffix() {
        return " t WHERE "+formatFieldCodeInPredicate();
    }

    @Override
    public Collection<T> getByCodes(Set<String> codes) {
        Collection<T> identifiables = processGetByCodes(codes);
        LOGGER.log(Level.FINER,"{0} obtenus. #codes = {1}, #instance = {2}",new Object[]{name,codes.size(),identifiables.size()});
        return identifiables;
    }

    protected Collection<T> processGetByCodes(Set<String> codes) {
        return getEntityManager().createQuery("SELECT t FROM " + getEntityName()+buildWhereByCodeInSuffix(), getIdentifiableClass())
                .setParameter(getCodeFieldName(), codes).getResultList();
    }

    @Override
    public boolean isExistByCode(String code) {
        boolean exist = processIsExistByCode(code);
        LOGGER.log(Level.FINER,"{0} obtenu. code = {1}, existe = {2}",new Object[]{name,code,exist});
        return exist;
    }

    protected boolean processIsExistByCode(String code) {
        // True only when the count is exactly 1; a count of 0 or of 2 or more both give false.
        return new SingleResultGetter<>(getEntityManager().createQuery("SELECT COUNT(t) FROM " + getEntityName()+buildWhereByCodeSuffix(), Long.class)
                .setParameter(getCodeFieldName(), code)).get().longValue() == 1L;
    }

    @Override
    public String getIdentifierByCode(String code) {
        String identifier = processGetIdentifierByCode(code);
        LOGGER.log(Level.FINER,"Identifiant {0} par code obtenu. code = {1}, identifiant = {2}",new Object[]{name,code,identifier});
        return identifier;
    }

    protected String processGetIdentifierByCode(String code) {
        // Selects only the identifier attribute, e.g. "SELECT t.identifier FROM Ministry t WHERE
        // t.code = :code".
        return new SingleResultGetter<>(getEntityManager().createQuery("SELECT t." + getIdentifierFieldName() + " FROM " + getEntityName()+buildWhereByCodeSuffix(), String.class)
                .setParameter(getCodeFieldName(), code)).get();
    }

}
