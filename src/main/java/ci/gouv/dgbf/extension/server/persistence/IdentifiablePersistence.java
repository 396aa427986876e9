package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.persistence.entity.Identifiable;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.Set;

/**
 * Persistence contract for entities keyed by a String identifier. Each create has an overload that
 * takes an explicit EntityManager, so the call can run in the caller's context.
 */
public interface IdentifiablePersistence<T extends Identifiable> {

    /**
     * Créer une instance.
     *
     * @param identifiable instance à créer
     */
    void create(T identifiable);

    /**
     * Créer une instance.
     *
     * @param identifiable instance à créer
     */
    void create(T identifiable,EntityManager entityManager);

    /**
     * Créer des instances.
     *
     * @param identifiables instances à créer
     */
    void create(Collection<T> identifiables);

    /**
     * Créer des instances.
     *
     * @param identifiables instances à créer
     */
    void create(Collection<T> identifiables,EntityManager entityManager);

    /**
     * Mettre à jour une instance.
     *
     * @param identifiable instance à mettre à jour
     */
    T update(T identifiable);

    /**
     * Mettre à jour des instances.
     *
     * @param identifiables instances à mettre à jour
     */
    void update(Collection<T> identifiables);

    /**
     * Supprimer une instance.
     *
     * @param identifiable instance à supprimer
     */
    T delete(T identifiable);

    /**
     * Supprimer des instances.
     *
     * @param identifiables instances à supprimer
     */
    void delete(Collection<T> identifiables);

    /**
     * Obtenir le nom de cet entité.
     *
     * @return le nom de cet entité
     */
    String getName();

    /**
     * Obtenir l'instance possédant un identifiant spécifié.
     *
     * @param identifier identifiant
     * @return instance
     */
    T getByIdentifier(String identifier);

    /**
     * Obtenir les instances possédant des identifiants spécifiés.
     *
     * @param identifiers identifiants
     * @return instances
     */
    Collection<T> getByIdentifiers(Set<String> identifiers,EntityManager entityManager);

    /**
     * Same lookup as the overload above, but it uses the implementation's own entity manager.
     */
    Collection<T> getByIdentifiers(Set<String> identifiers);

    /**
     * Vis vis de l'idnetifiant spécifié est-un identifiant ?
     *
     * @param identifier identifiant
     * @return true si c'est un identifiant , false sinon
     */
    boolean isExistByIdentifier(String identifier);

    /**
     * Nombre total d'instance.
     *
     * @return nombre d'instances
     */
    long countAll();

    /**
     * Compter les instances possédant un identifiant spécifié.
     * L'objectif est de vérifier l'existence d'un identifiant en base de donnée.
     *
     * @param identifier identifiant
     * @return nombre d'instances possédant l'identifiant spécifié
     */
    long countByIdentifier(String identifier);

}
