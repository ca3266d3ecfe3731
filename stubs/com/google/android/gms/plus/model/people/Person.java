// Stand-in for Google Play services (plus): com.google.android.gms.plus.model.people.Person.
package com.google.android.gms.plus.model.people;

public interface Person {

    interface Image {
        String getUrl();
    }

    String getId();

    String getDisplayName();

    Image getImage();
}
