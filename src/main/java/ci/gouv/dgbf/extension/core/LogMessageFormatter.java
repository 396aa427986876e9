/*
 * Builds one log line from a subject, a verb and flat arrays of alternating names and values.
 * formatDone writes "subject verb." and then the inputs, and it adds the outputs after " => " when
 * they are present. formatDoneGetCollectionBy fills those arrays with the sizes of the two
 * collections.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collection;

/**
 * Builds log lines. Inputs and outputs are name/value pairs.
 */
@ApplicationScoped
public class LogMessageFormatter {

    /**
     * For example "Prédicat construit. #valeurs = 2 => chaine = (t.code IN :code0), #lot = 1".
     */
    public String formatDone(String subject, String verb, Object[] inputs, Object[] outputs) {
        StringBuilder message = new StringBuilder(subject).append(" ").append(verb).append(".");
        appendPairs(message, " ", inputs);
        // A null outputs array leaves out the whole " => " section.
        if(outputs != null)
            appendPairs(message, " => ", outputs);
        return message.toString();
    }

    public String formatDoneGetCollectionBy(String className, String field, Collection<?> values, Collection<?> results) {
        // With 3 values and 2 results the line reads "Budget par code obtenus. #valeurs = 3 =>
        // #instances = 2".
        return formatDone(className + " par " + field, "obtenus", new Object[]{"#valeurs", values.size()}
                , new Object[]{"#instances", results.size()});
    }

    void appendPairs(StringBuilder message, String prefix, Object[] pairs) {
        // Reads two elements at a time, so a lone trailing name is not written, and an empty array
        // appends nothing, not even the prefix.
        for(int index = 0; index + 1 < pairs.length; index += 2)
            message.append(index == 0 ? prefix : ", ").append(pairs[index]).append(" = ").append(pairs[index + 1]);
    }

}
