/*
 * Walks through the persistence operations in a fixed order and prints each result. It creates
 * five budgets through the shared manager and a caller's manager, then reads two, renames them and
 * writes them back detached. Lookups, counts, paging and code queries follow, and three detached
 * budgets are deleted at the end. transaction wraps each write between begin and commit on the
 * manager it is given.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Runs each job of BudgetPersistence, taken from a Weld SE container, on an H2 database in memory.
 */
public class BudgetExample {

    public static void main(String[] arguments) {
        try (WeldContainer container = new Weld().initialize()) {
            BudgetPersistence persistence = container.select(BudgetPersistence.class).get();
            EntityManager entityManager = persistence.getEntityManager();
            // A second manager from the same factory, used by the overloads that take the caller's
            // manager and closed at the end.
            EntityManager callerEntityManager = BudgetPersistence.ENTITY_MANAGER_FACTORY.createEntityManager();
            System.out.println("getName: " + persistence.getName());

            transaction(entityManager, () -> persistence.create(new Budget("B1", "C1", "Santé")));
            transaction(callerEntityManager, () -> persistence.create(new Budget("B2", "C2", "Éducation"), callerEntityManager));
            transaction(entityManager, () -> persistence.create(List.of(new Budget("B3", "C3", "Agriculture"), new Budget("B4", "C4", "Défense"))));
            transaction(callerEntityManager, () -> persistence.create(List.of(new Budget("B5", "C5", "Justice")), callerEntityManager));
            System.out.println("create, create collection: countAll = " + persistence.countAll());

            // The clear makes getByIdentifier read stored rows rather than the instances just
            // persisted.
            entityManager.clear();
            Budget santé = persistence.getByIdentifier("B1");
            System.out.println("getByIdentifier B1: " + santé);
            Budget agriculture = persistence.getByIdentifier("B3");
            santé.setName("Santé publique");
            agriculture.setName("Agriculture et élevage");
            // The clear detaches santé and agriculture, so their new names reach the database only
            // through the update calls.
            entityManager.clear();
            transaction(entityManager, () -> persistence.update(santé));
            transaction(entityManager, () -> persistence.update(List.of(agriculture)));
            entityManager.clear();
            System.out.println("update, update collection: " + persistence.getByIdentifiers(Set.of("B1", "B3")));
            System.out.println("getByIdentifiers with the caller's entity manager: " + persistence.getByIdentifiers(Set.of("B2", "B4"), callerEntityManager));
            System.out.println("countByIdentifier B2: " + persistence.countByIdentifier("B2") + ", isExistByIdentifier B9: " + persistence.isExistByIdentifier("B9"));
            System.out.println("getAll: " + persistence.getAll());
            System.out.println("getByPage first = 1, size = 2: " + persistence.getByPage(new PageDto(1, 2)));
            // All five stored codes C1 to C5 fall in this range, so 5 budgets are expected.
            Set<String> codes = IntStream.rangeClosed(1, 2500).mapToObj(index -> "C" + index).collect(Collectors.toSet());
            System.out.println("getByFieldInValues with 2500 codes in 3 IN lists: " + persistence.getByFieldInValues(Budget.class
                    , "SELECT t FROM Budget t %s", String.class, codes, "t.code", "code", false).size() + " budgets");
            System.out.println("getAllCodes: " + persistence.getAllCodes());
            System.out.println("getByCode C3: " + persistence.getByCode("C3"));
            System.out.println("getByCodes C4, C5: " + persistence.getByCodes(Set.of("C4", "C5")));
            System.out.println("isExistByCode C5: " + persistence.isExistByCode("C5") + ", getIdentifierByCode C5: " + persistence.getIdentifierByCode("C5"));

            // Read and then detached, so delete receives a detached instance, as it does for santé
            // and agriculture.
            Budget justice = persistence.getByIdentifier("B5");
            entityManager.clear();
            transaction(entityManager, () -> persistence.delete(justice));
            transaction(entityManager, () -> persistence.delete(List.of(santé, agriculture)));
            // B5, B1 and B3 are gone, which leaves C2 and C4.
            System.out.println("delete, delete collection of detached budgets: getAllCodes = " + persistence.getAllCodes());
            callerEntityManager.close();
        }
    }

    /**
     * The tests use this too; since begin and commit run on the manager passed in, writes through
     * another manager need their own call.
     */
    static void transaction(EntityManager entityManager, Runnable work) {
        entityManager.getTransaction().begin();
        work.run();
        entityManager.getTransaction().commit();
    }

}
