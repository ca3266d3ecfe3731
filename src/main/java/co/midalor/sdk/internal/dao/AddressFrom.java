/*
 * Entity for one ADDRESS_FROM row. Its only field is the nullable row id that AddressFromDao binds
 * and reads back.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "ADDRESS_FROM".
 */
public class AddressFrom {

    private Long id;

    public AddressFrom() {
    }

    public AddressFrom(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
