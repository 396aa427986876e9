/*
 * Binds the persistence to Budget, using one entity manager on the "example" unit.
 */
package ci.gouv.dgbf.extension.server.persistence;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Example persistence of Budget, on the persistence unit "example".
 */
@ApplicationScoped
public class BudgetPersistence extends AbstractIdentifiableCodablePersistence<Budget> {

    /**
     * One factory per class load, shared by BudgetLinePersistence, the test and the example to
     * create further managers.
     */
    static final EntityManagerFactory ENTITY_MANAGER_FACTORY = Persistence.createEntityManagerFactory("example");

    /**
     * Created with the bean; the test and the example get it through getEntityManager to run their
     * transactions.
     */
    @Getter(AccessLevel.PROTECTED) private final EntityManager entityManager = ENTITY_MANAGER_FACTORY.createEntityManager();

    @Override
    protected Class<Budget> getIdentifiableClass() {
        return Budget.class;
    }

}
