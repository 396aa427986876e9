/*
 * Generic JPA persistence for entities keyed by a string identifier: create, update, delete,
 * lookup by one or several identifiers, counting, paging and listing all. Subclasses supply the
 * entity class and the EntityManager; every query string is built from getEntityName and
 * getIdentifierFieldName. After injection, initialize sets name, which every log message reads,
 * and the IN-list batch size. Overloads without an EntityManager argument delegate to their
 * counterpart with getEntityManager(). The buildQueryWherePredicateParameterIn and
 * setQueryWherePredicateParameterIn helpers, used together by getByFieldInValues, split large
 * value sets into batches, each bound as a separate suffixed parameter.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.server.persistence.entity.Identifiable;
import ci.gouv.dgbf.extension.server.persistence.query.Counter;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public abstract class AbstractIdentifiablePersistence<T extends Identifiable> extends AbstractPersistence implements IdentifiablePersistence<T> {

    private static final Logger LOGGER = Logger.getLogger(AbstractIdentifiablePersistence.class.getName());

    /**
     * Null until getAll first runs; then holds the name of the registered named query.
     */
    protected String readAllQueryIdentifier;

    /**
     * Assigned in initialize, so it stays null in log messages until the post-construct callback
     * has run.
     */
    @Getter protected String name;
    /**
     * Largest number of values placed in one IN parameter by buildQueryWherePredicateParameterIn;
     * initialize sets it to 1000.
     */
    protected short maximalNumberOfValuesInListParameter;

    @Inject protected CollectionHelper collectionHelper;

    /**
     * The container calls this once after injection; a subclass that overrides initialize must
     * call super to keep name and the batch size set.
     */
    @PostConstruct
    public void listenPostConstruct() {
        initialize();
    }

    protected abstract Class<T> getIdentifiableClass();

    /**
     * Defaults to the simple class name; override when the entity is mapped under a different JPQL
     * name.
     */
    protected String getEntityName() {
        return getIdentifiableClass().getSimpleName();
    }

    protected String getIdentifierFieldName(){
        return "identifier";
    }

    protected void initialize() {
        name = getIdentifiableClass().getSimpleName();
        maximalNumberOfValuesInListParameter = 1000;
    }

    protected abstract EntityManager getEntityManager();

    public List<T> getByPage(PageDto page) {
        TypedQuery<T> query = getEntityManager().createQuery(String.format("SELECT t FROM %s t", getEntityName())
                , getIdentifiableClass());
        page(query,page);
        List<T> identifiables = query.getResultList();
        LOGGER.log(Level.FINER,"Par page {0} obtenus. page={1}, #{2}",new Object[]{name,page,identifiables.size()});
        return identifiables;
    }

    public List<T> getAll() {
        List<T> identifiables =  getEntityManager().createNamedQuery(getReadAllQueryIdentifier(),getIdentifiableClass()).getResultList();
        LOGGER.log(Level.FINER,"Tous {0} obtenus. #{1}",new Object[]{name,identifiables.size()});
        return identifiables;
    }

    String getReadAllQueryIdentifier() {
        // Same lazy scheme as for codes: the first call builds and registers "Ministry.readAll"
        // (for Ministry), later calls reuse the cached name.
        if(readAllQueryIdentifier == null) {
            readAllQueryIdentifier = buildReadAllQueryIdentifier();
            getEntityManager().getEntityManagerFactory().addNamedQuery(readAllQueryIdentifier, buildReadAllQuery());
            LOGGER.log(Level.FINER,"Identifiant requête de lecture de tous {0} ajouté. {1}",new Object[]{name,readAllQueryIdentifier});
        }
        return readAllQueryIdentifier;
    }

    String buildReadAllQueryIdentifier() {
        return String.format("%s.readAll",getIdentifiableClass().getSimpleName());
    }

    TypedQuery<T> buildReadAllQuery() {
        return getEntityManager().createQuery(String.format("SELECT t FROM %1$s t", getEntityName()), getIdentifiableClass());
    }

    void validateIdentifiable(T identifiable) {
        if(identifiable == null)
            throw new IllegalArgumentException("Identifiable ne doit pas être nul");
    }

    void validateIdentifiables(Collection<T> identifiables) {
        if(collectionHelper.isEmpty(identifiables))
            throw new IllegalArgumentException("Identifiables ne doit pas être vide");
    }

    void validateEntityManager(EntityManager entityManager) {
        if(entityManager == null)
            throw new IllegalArgumentException("Gestionnaire d'entité ne doit pas être nul");
    }

    @Override
    public void create(T identifiable,EntityManager entityManager) {
        validateIdentifiable(identifiable);
        validateEntityManager(entityManager);
        // Unlike update and delete, creation uses the EntityManager passed in, which lets callers
        // run it in their own persistence context.
        entityManager.persist(identifiable);
        LOGGER.log(Level.FINER,"{0} créé(e). identifiant = {1}",new Object[]{name,identifiable.getIdentifier()});
    }

    @Override
    public void create(T identifiable) {
        create(identifiable, getEntityManager());
    }

    @Override
    public void create(Collection<T> identifiables,EntityManager entityManager) {
        validateIdentifiables(identifiables);
        validateEntityManager(entityManager);
        // Each element is persisted in iteration order; if one persist throws, earlier elements
        // are already in the persistence context.
        identifiables.forEach(entityManager::persist);
        LOGGER.log(Level.FINER,"{0} créé(e)s. #identifiant = {1}",new Object[]{name,identifiables.size()});
    }

    @Override
    public void create(Collection<T> identifiables) {
        create(identifiables, getEntityManager());
    }

    @Override
    public T update(T identifiable) {
        validateIdentifiable(identifiable);
        // The managed copy returned by merge is discarded and the argument itself is returned, so
        // later changes to it are not tracked.
        getEntityManager().merge(identifiable);
        LOGGER.log(Level.FINER,"{0} mis(e) à jour. identifiant = {1}",new Object[]{name,identifiable.getIdentifier()});
        return identifiable;
    }

    @Override
    public void update(Collection<T> identifiables) {
        validateIdentifiables(identifiables);
        identifiables.forEach(identifiable -> getEntityManager().merge(identifiable));
        LOGGER.log(Level.FINER,"{0} mis(e)s à jour. #identifiant = {1}",new Object[]{name,identifiables.size()});
    }

    @Override
    public T delete(T identifiable) {
        validateIdentifiable(identifiable);
        // Merging first yields a managed instance, because JPA's remove rejects detached entities.
        getEntityManager().remove(getEntityManager().merge(identifiable));
        LOGGER.log(Level.FINER,"{0} supprimé(e). identifiant = {1}",new Object[]{name,identifiable.getIdentifier()});
        return identifiable;
    }

    @Override
    public void delete(Collection<T> identifiables) {
        validateIdentifiables(identifiables);
        identifiables.forEach(identifiable -> getEntityManager().remove(getEntityManager().merge(identifiable)));
        LOGGER.log(Level.FINER,"{0} supprimé(e)(s). #identifiant = {1}",new Object[]{name,identifiables.size()});
    }

    @Override
    public T getByIdentifier(String identifier) {
        // Primary-key lookup; JPA returns null when no row matches, which the log reports as a
        // null instance.
        T identifiable =  getEntityManager().find(getIdentifiableClass(),identifier);
        LOGGER.log(Level.FINER,"{0} obtenu. identifiant = {1}, instance nulle = {2}",new Object[]{name,identifier,identifiable == null});
        return identifiable;
    }

    @Override
    public Collection<T> getByIdentifiers(Set<String> identifiers,EntityManager entityManager) {
        List<T> identifiables = processGetByIdentifiers(identifiers,entityManager);
        LOGGER.log(Level.FINER,"{0} obtenu par identifiants. #identifiants = {1}, #instances = {2}",new Object[]{name,
                collectionHelper.getSize(identifiers),identifiables.size()});
        return identifiables;
    }

    @Override
    public Collection<T> getByIdentifiers(Set<String> identifiers) {
        return getByIdentifiers(identifiers,getEntityManager());
    }

    protected List<T> processGetByIdentifiers(Set<String> identifiers,EntityManager entityManager) {
        // The whole set is bound as one IN parameter, e.g. "SELECT t FROM Ministry t WHERE
        // t.identifier IN :identifier", with no batching.
        return entityManager.createQuery("SELECT t FROM " + getEntityName()+buildWhereByIdentifiersSuffix(), getIdentifiableClass())
                .setParameter(getIdentifierFieldName(), identifiers).getResultList();
    }

    String formatFieldIdentifierInPredicate(String variableName) {
        return String.format("%1$s.%2$s IN :%2$s", variableName,getIdentifierFieldName());
    }

    String formatFieldIdentifierInPredicate() {
        return formatFieldIdentifierInPredicate("t");
    }

    String buildWhereByIdentifiersSuffix() {
        return " t WHERE "+formatFieldIdentifierInPredicate();
    }

    @Override
    public boolean isExistByIdentifier(String identifier) {
        // Exactly one matching row means existence; a null identifier throws from
        // countByIdentifier.
        boolean exist =  countByIdentifier(identifier) == 1l;
        LOGGER.log(Level.FINER,"Existence {0} obtenue. identifiant = {1}, existe = {2}",new Object[]{name,identifier,exist});
        return exist;
    }

    @Override
    public long countAll() {
        long count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %s t",getEntityName())).count();
        LOGGER.log(Level.FINER,"Nombre total {0} obtenu. #{1}",new Object[]{name,count});
        return count;
    }

    @Override
    public long countByIdentifier(String identifier) {
        if(identifier == null)
            throw new IllegalArgumentException("Identifiant ne doit pas être nul");
        // Identifier field identifier gives "SELECT COUNT(t) FROM Ministry t WHERE t.identifier =
        // :identifier".
        long count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %1$s t WHERE t.%2$s = :%2$s"
                        , getEntityName(),getIdentifierFieldName()))
                        .parameters(Map.of(getIdentifierFieldName(),identifier)).count();
        // A count of 0 or 1 is logged at FINER; any other count is logged at WARNING.
        LOGGER.log(count == 0 || count == 1 ? Level.FINER:Level.WARNING
                ,"Nombre {0} par identifiant obtenu. {0}, #{1}",new Object[]{name,count});
        return count;
    }

    /**
     * Returns {predicate, batches}. Each batch becomes one "(field IN :parameterKey)" clause, and
     * the clauses are joined with OR, or with AND when negated. The key of each batch is added to
     * the parameter prefix. A null set is treated as empty.
     */
    protected <E> Object[] buildQueryWherePredicateParameterIn(Class<E> clazz,Set<E> values, String field, String parameter,boolean negate) {
        if(clazz == null)
            throw new IllegalArgumentException("La classe est obligatoire");
        if(values == null)
            values = Collections.emptySet();
        // The set is copied into a list to pass to batch with the maximal size, so batch order
        // follows the set's iteration order.
        Map<Integer,List<E>> batches = collectionHelper.batch(new ArrayList<>(values), maximalNumberOfValuesInListParameter);
        Collection<String> predicates = batches.entrySet().stream()
                .map(batch -> "("+field+" "+(negate?"NOT ":"")+"IN :"+parameter + batch.getKey() + ")").toList();
        // OR for inclusion matches a row in any batch; AND for exclusion requires absence from
        // every batch. With no batches the predicate is an empty string, which getByFieldInValues
        // checks.
        String predicate = predicates.stream().collect(Collectors.joining(negate ? " AND " : " OR "));
        String message = logMessageFormatter.formatDone("Prédicat valeur champ contenue dans liste valeurs", "construit"
                , new Object[]{"#valeurs", values.size()}, new Object[]{"chaine", predicate, "#lot", batches.size()});
        LOGGER.log(Level.FINER,message);
        return new Object[]{predicate,batches};
    }

    protected <E> void setQueryWherePredicateParameterIn(Class<E> clazz,Map<Integer,List<E>> batches,Query query, String parameter) {
        if(clazz == null)
            throw new IllegalArgumentException("La classe est obligatoire");
        // Parameter names are the same prefix plus batch key as built in
        // buildQueryWherePredicateParameterIn, so both calls must receive the same parameter
        // string and the same batches map.
        batches.entrySet().forEach(entry -> query.setParameter(parameter + entry.getKey(), entry.getValue()));
        String message = logMessageFormatter.formatDone("Paramètre de prédicat valeur champ contenue dans liste valeurs", "assigné"
                , new Object[]{"#lot", batches.size(), "prefixe paramètre", parameter}, null);
        LOGGER.log(Level.FINER,message);
    }

    protected <R,V> List<R> getByFieldInValues(Class<R> resultClass,String queryStringFormat,Class<V> valueClass,
                                                    Set<V> values,String field, String parameter,boolean negate) {
        // A null set becomes empty before batching, so values.size() in the log below can be read.
        if(values == null)
            values = Collections.emptySet();
        Object array[] = buildQueryWherePredicateParameterIn(valueClass,values, field, parameter,negate);
        String predicate = (String)array[0];
        List<R> results;
        // A blank predicate skips the query and returns an empty list; with negate set, an empty
        // value set therefore also gives no rows rather than every row.
        if(predicate.isBlank())
            results = Collections.emptyList();
        else {
            // queryStringFormat needs exactly one %s for the clause, e.g. "SELECT t FROM Ministry
            // t %s" becomes "SELECT t FROM Ministry t WHERE (t.code IN :codes0)".
            String queryString = String.format(queryStringFormat,"WHERE "+predicate);
            TypedQuery<R> query = getEntityManager().createQuery(queryString, resultClass);
            // The unchecked cast relies on array[1] being the batches map built from values of
            // type V.
            Map<Integer,List<V>> batches = (Map<Integer, List<V>>) array[1];
            setQueryWherePredicateParameterIn(valueClass,batches,query,parameter);
            results = query.getResultList();
        }
        String message = logMessageFormatter.formatDoneGetCollectionBy(resultClass.getSimpleName(), field, values,results);
        LOGGER.log(Level.FINER,message);
        return results;
    }

}
