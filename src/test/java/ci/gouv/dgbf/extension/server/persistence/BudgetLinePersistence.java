/*
 * Persists BudgetLine through its own entity manager on the shared factory. It supplies
 * non-default names: the entity name Ligne, the code field reference and the identifier field
 * number. The test relies on these to check paging and lookups by code and by identifier.
 */
package ci.gouv.dgbf.extension.server.persistence;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Test persistence of BudgetLine, overriding the entity, code field and identifier field names.
 */
@ApplicationScoped
public class BudgetLinePersistence extends AbstractIdentifiableCodablePersistence<BudgetLine> {

    /**
     * This manager is separate from BudgetPersistence's, so the test begins its transactions on
     * this one.
     */
    @Getter(AccessLevel.PROTECTED) private final EntityManager entityManager = BudgetPersistence.ENTITY_MANAGER_FACTORY.createEntityManager();

    @Override
    protected Class<BudgetLine> getIdentifiableClass() {
        return BudgetLine.class;
    }

    @Override
    protected String getEntityName() {
        return "Ligne";
    }

    @Override
    protected String getCodeFieldName() {
        return "reference";
    }

    @Override
    protected String getIdentifierFieldName() {
        return "number";
    }

}
