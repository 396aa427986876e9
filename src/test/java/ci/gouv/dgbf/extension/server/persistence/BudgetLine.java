package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.persistence.entity.IdentifiableCodable;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Test entity whose JPQL name, identifier field and code field are not the defaults.
 */
@Entity(name = "Ligne")
@NoArgsConstructor @AllArgsConstructor
public class BudgetLine implements IdentifiableCodable {

    @Id String number;
    String reference;

    @Override
    public String getIdentifier() {
        return number;
    }

}
