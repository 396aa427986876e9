package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ApplicationScoped
public class CollectionHelper {

    public boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public int getSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Cuts the list into consecutive slices of at most size elements, keyed 0, 1, 2… in order. An
     * empty list gives an empty map.
     */
    public <E> Map<Integer,List<E>> batch(List<E> list, int size) {
        Map<Integer,List<E>> batches = new LinkedHashMap<>();
        for(int index = 0; index < list.size(); index += size)
            batches.put(batches.size(), new ArrayList<>(list.subList(index, Math.min(index + size, list.size()))));
        return batches;
    }

}
