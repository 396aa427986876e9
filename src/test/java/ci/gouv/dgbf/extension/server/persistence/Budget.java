/*
 * Entity handled by BudgetPersistence, with an identifier key, a code and a name. The
 * all-arguments constructor takes identifier, code and name in that order.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.persistence.entity.IdentifiableCodable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Example entity.
 */
@Entity
@Getter @Setter @NoArgsConstructor @AllArgsConstructor @ToString
public class Budget implements IdentifiableCodable {

    /**
     * Primary key; its Lombok getter provides getIdentifier for Identifiable.
     */
    @Id private String identifier;
    private String code;
    private String name;

}
