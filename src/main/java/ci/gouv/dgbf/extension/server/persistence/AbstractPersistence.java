package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.LogMessageFormatter;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.inject.Inject;
import jakarta.persistence.Query;

/**
 * Base of the persistence classes.
 */
public abstract class AbstractPersistence {

    @Inject protected LogMessageFormatter logMessageFormatter;

    /**
     * Applies the page's first result and size to the query. A null page leaves the query whole.
     */
    protected void page(Query query, PageDto page) {
        if(page != null)
            query.setFirstResult(page.getFirst()).setMaxResults(page.getSize());
    }

}
