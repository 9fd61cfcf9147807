/*
 * Holds one mutable static CloseableUtils reference, which is null until assigned.
 */
package legacy;

import support.CloseableUtils;

@Deprecated
public final class LegacyHolder {
    public static CloseableUtils instance;
}
