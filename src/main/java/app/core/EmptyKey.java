/*
 * KeyHolder whose key field is fixed to null, with EMPTY as a shared instance. equals accepts only
 * EmptyKey objects and compares their keys through Equality.equal. The hash is Arrays.hashCode of
 * a one-element array holding null, which is 31.
 */
package app.core;

import java.util.Arrays;

import api.ClientApi.KeyHolder;

public final class EmptyKey implements KeyHolder {

    public static final EmptyKey EMPTY = new EmptyKey();

    public final String key = null;

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EmptyKey)) {
            return false;
        }
        EmptyKey other = (EmptyKey) o;
        return Equality.equal(this.key, other.key);
    }

    @Override
    public final int hashCode() {
        Object[] objArr = {this.key};
        return Arrays.hashCode(objArr);
    }
}
