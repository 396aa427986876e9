/*
 * Checks BudgetPersistence against the database through one Weld container started once for the
 * class, whose entity manager every test shares. Each test starts from an empty Budget table.
 * Helpers create numbered budgets in a transaction and then clear the manager, so later reads go
 * to the database rather than to cached instances. The tests cover single and collection writes,
 * lookups by identifier, code, page and field values, counts, argument checks, and a persistence
 * whose names are overridden.
 */
package ci.gouv.dgbf.extension.server.persistence;

import static ci.gouv.dgbf.extension.server.persistence.BudgetExample.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractIdentifiableCodablePersistenceTest {

    static WeldContainer container;
    static BudgetPersistence persistence;
    static EntityManager entityManager;

    @BeforeAll
    static void start() {
        container = new Weld().initialize();
        persistence = container.select(BudgetPersistence.class).get();
        entityManager = persistence.getEntityManager();
    }

    @AfterAll
    static void stop() {
        container.close();
    }

    @BeforeEach
    void empty() {
        // A bulk JPQL delete bypasses the persistence context, so the clear that follows drops
        // instances it may still hold.
        transaction(entityManager, () -> entityManager.createQuery("DELETE FROM Budget").executeUpdate());
        entityManager.clear();
    }

    /**
     * Index n gives identifier "Bn", code "Cn" and name "Budget n"; for example, 2 gives B2, C2,
     * "Budget 2".
     */
    static Budget budget(int index) {
        return new Budget("B" + index, "C" + index, "Budget " + index);
    }

    static void create(int... indexes) {
        transaction(entityManager, () -> persistence.create(IntStream.of(indexes).mapToObj(index -> budget(index)).toList()));
        entityManager.clear();
    }

    static Set<String> identifiers(Collection<Budget> budgets) {
        return budgets.stream().map(Budget::getIdentifier).collect(Collectors.toSet());
    }

    @Test
    void create() {
        // A second manager from the same factory exercises the overload that takes the caller's
        // manager, so its write runs in that manager's own transaction.
        EntityManager callerEntityManager = BudgetPersistence.ENTITY_MANAGER_FACTORY.createEntityManager();
        transaction(entityManager, () -> persistence.create(budget(1)));
        transaction(callerEntityManager, () -> persistence.create(budget(2), callerEntityManager));
        entityManager.clear();
        assertEquals("C1", persistence.getByIdentifier("B1").getCode());
        assertEquals("C2", persistence.getByIdentifier("B2").getCode());
    }

    @Test
    void createCollection() {
        EntityManager callerEntityManager = BudgetPersistence.ENTITY_MANAGER_FACTORY.createEntityManager();
        transaction(entityManager, () -> persistence.create(List.of(budget(1), budget(2))));
        transaction(callerEntityManager, () -> persistence.create(List.of(budget(3)), callerEntityManager));
        entityManager.clear();
        assertEquals(Set.of("B1", "B2", "B3"), identifiers(persistence.getAll()));
    }

    @Test
    void update() {
        create(1, 2, 3);
        // These are new, unmanaged instances that reuse stored identifiers, and update is expected
        // to write their names over the stored rows.
        Budget one = budget(1), two = budget(2), three = budget(3);
        one.setName("Santé");
        two.setName("Éducation");
        three.setName("Justice");
        transaction(entityManager, () -> persistence.update(one));
        transaction(entityManager, () -> persistence.update(List.of(two, three)));
        entityManager.clear();
        // The result order is not relied on, so the rows are sorted by code before the names are
        // compared.
        assertEquals(List.of("Santé", "Éducation", "Justice"), persistence.getByCodes(Set.of("C1", "C2", "C3")).stream()
                .sorted((left, right) -> left.getCode().compareTo(right.getCode())).map(Budget::getName).toList());
    }

    @Test
    void delete() {
        create(1, 2, 3, 4);
        // budget(n) is a new instance, never loaded, and delete is expected to remove the row with
        // that identifier.
        transaction(entityManager, () -> persistence.delete(budget(1)));
        transaction(entityManager, () -> persistence.delete(List.of(budget(2), budget(3))));
        assertEquals(List.of("C4"), persistence.getAllCodes());
    }

    @Test
    void getByIdentifier() {
        create(1, 2);
        assertEquals("C2", persistence.getByIdentifier("B2").getCode());
    }

    @Test
    void getByIdentifiers() {
        create(1, 2, 3);
        // B9 does not exist, so it is simply missing from the result.
        assertEquals(Set.of("B1", "B3"), identifiers(persistence.getByIdentifiers(Set.of("B1", "B3", "B9"))));
        assertEquals(Set.of("B2"), identifiers(persistence.getByIdentifiers(Set.of("B2")
                , BudgetPersistence.ENTITY_MANAGER_FACTORY.createEntityManager())));
    }

    @Test
    void countByIdentifierAndIsExistByIdentifier() {
        create(1);
        assertEquals(1, persistence.countByIdentifier("B1"));
        assertEquals(0, persistence.countByIdentifier("B2"));
        assertTrue(persistence.isExistByIdentifier("B1"));
        assertFalse(persistence.isExistByIdentifier("B2"));
    }

    @Test
    void countAll() {
        create(1, 2, 3);
        assertEquals(3, persistence.countAll());
    }

    @Test
    void getAll() {
        create(1, 2);
        assertEquals(Set.of("B1", "B2"), identifiers(persistence.getAll()));
        create(3);
        assertEquals(Set.of("B1", "B2", "B3"), identifiers(persistence.getAll()));
    }

    @Test
    void getByPage() {
        create(1, 2, 3, 4);
        // Of four rows, first 1 and size 2 skip one and keep two, expected to be B2 and B3.
        assertEquals(List.of("B2", "B3"), persistence.getByPage(new PageDto(1, 2)).stream().map(Budget::getIdentifier).sorted().toList());
        // A null page returns every row.
        assertEquals(4, persistence.getByPage(null).size());
    }

    @Test
    void getByFieldInValues() {
        create(1, 1200, 2500);
        // Of these 2500 codes, only C1, C1200 and C2500 belong to stored rows; the example's
        // message describes this many values as 3 IN lists.
        Set<String> codes = IntStream.rangeClosed(1, 2500).mapToObj(index -> "C" + index).collect(Collectors.toSet());
        String format = "SELECT t FROM Budget t %s";
        // %s in the format receives the built clause. "t.code" is the path, "code" names the
        // parameters, and false asks for IN.
        assertEquals(Set.of("B1", "B1200", "B2500"), identifiers(persistence.getByFieldInValues(Budget.class, format, String.class, codes, "t.code", "code", false)));
        // true gives NOT IN, so excluding C1 leaves B1200 and B2500.
        assertEquals(Set.of("B1200", "B2500"), identifiers(persistence.getByFieldInValues(Budget.class, format, String.class, Set.of("C1"), "t.code", "code", true)));
        // Several NOT IN lists must all hold: only the code missing from the 2499 values is left.
        assertEquals(Set.of("B2500"), identifiers(persistence.getByFieldInValues(Budget.class, format, String.class, codes.stream().filter(code -> !code.equals("C2500")).collect(Collectors.toSet()), "t.code", "code", true)));
        // An empty set builds no predicate: a query run with it would fail on "WHERE ".
        assertEquals(List.of(), persistence.getByFieldInValues(Budget.class, format, String.class, Set.of(), "t.code", "code", false));
    }

    @Test
    void getAllCodes() {
        create(1, 2);
        assertEquals(Set.of("C1", "C2"), Set.copyOf(persistence.getAllCodes()));
    }

    @Test
    void getByCode() {
        create(1, 2);
        assertEquals("B2", persistence.getByCode("C2").getIdentifier());
    }

    @Test
    void getByCodes() {
        create(1, 2, 3);
        assertEquals(Set.of("B1", "B3"), identifiers(persistence.getByCodes(Set.of("C1", "C3"))));
    }

    @Test
    void isExistByCode() {
        create(1);
        assertTrue(persistence.isExistByCode("C1"));
    }

    @Test
    void getIdentifierByCode() {
        create(1, 2);
        assertEquals("B2", persistence.getIdentifierByCode("C2"));
    }

    @Test
    void getName() {
        assertEquals("Budget", persistence.getName());
    }

    @Test
    void refusesNullInstanceEmptyCollectionNullEntityManagerAndNullIdentifier() {
        // Each call is expected to throw IllegalArgumentException: a null Budget, an empty list, a
        // null entity manager and a null identifier.
        assertThrows(IllegalArgumentException.class, () -> persistence.create((Budget) null));
        assertThrows(IllegalArgumentException.class, () -> persistence.update(List.of()));
        assertThrows(IllegalArgumentException.class, () -> persistence.create(budget(1), null));
        assertThrows(IllegalArgumentException.class, () -> persistence.countByIdentifier(null));
    }

    @Test
    void absentCode() {
        create(1);
        // An unknown code yields null rather than an exception, and false for existence.
        assertNull(persistence.getByCode("C9"));
        assertNull(persistence.getIdentifierByCode("C9"));
        assertFalse(persistence.isExistByCode("C9"));
    }

    @Test
    void overriddenEntityCodeAndIdentifierNames() {
        // This persistence uses its own entity manager and the JPQL name Ligne, with the fields
        // number and reference.
        BudgetLinePersistence linePersistence = container.select(BudgetLinePersistence.class).get();
        EntityManager lineEntityManager = linePersistence.getEntityManager();
        transaction(lineEntityManager, () -> linePersistence.create(List.of(new BudgetLine("L1", "R1"), new BudgetLine("L2", "R2"))));
        // With two lines, first 1 and size 5 leave only the second.
        assertEquals(1, linePersistence.getByPage(new PageDto(1, 5)).size());
        assertEquals("L1", linePersistence.getByCode("R1").getIdentifier());
        assertEquals("L2", linePersistence.getIdentifierByCode("R2"));
    }

}
