// Stand-in for Google+'s person type (not served by any registry).
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
}
