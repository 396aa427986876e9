package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Page of results: index of the first result and number of results.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageDto {

    private int first;
    private int size;

}
