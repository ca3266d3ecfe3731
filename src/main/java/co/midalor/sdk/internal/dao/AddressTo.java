/*
 * Entity for one ADDRESS_TO row. Its only field is the nullable row id that AddressToDao binds and
 * reads.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "ADDRESS_TO".
 */
public class AddressTo {

    private Long id;

    public AddressTo() {
    }

    public AddressTo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
