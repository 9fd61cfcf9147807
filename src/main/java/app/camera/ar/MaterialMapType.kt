package app.camera.ar

/**
 * keyword is the MTL statement that names each map. BUMP and MAP_NORM are two keywords for a bump
 * map.
 */
enum class MaterialMapType(val keyword: String) {
    /**
     * Ambient texture map
     */
    AMBIENT("map_Ka"),

    /**
     * Diffuse texture map
     */
    DIFFUSE("map_Kd"),

    /**
     * Specular texture map
     */
    SPECULAR("map_Ks"),

    /**
     * Specular highlight map
     */
    SPECULAR_HIGHLIGHT("map_Ns"),

    /**
     * Bump map
     */
    BUMP("bump"),

    /**
     * Bump map (alias)
     */
    MAP_NORM("map_Bump"),

    /**
     * Displacement map
     */
    DISPLACEMENT("disp"),

    /**
     * Decal map
     */
    DECAL("decal"),

    /**
     * Alpha map
     */
    ALPHA("map_d"),

    /**
     * Reflection map
     */
    REFL("refl"),
}
