/*
 * Declares an empty final class in the engine package, with no fields or methods.
 */
package cn.garretix.engine;

public final class PlaceholderUtil
{
}
