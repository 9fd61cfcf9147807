/*
 * Names a fixed set of material and lighting properties, each tied to the string key it is stored
 * or looked up under. Some keys are Wavefront MTL statement names such as Kd, Ns and map_Kd;
 * others, such as proj, camPos and the numbered light entries, are not MTL keywords.
 * MtlPropertyFinder turns a key string back into its constant by exact, case-sensitive comparison,
 * so only the keys listed here resolve.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

/**
 * key is compared with == in fromKey, so it must match the source text character for character;
 * every key in this list is distinct, so at most one constant can match.
 */
enum class MtlProperty(val key: String) {
    PROJ                                           ("proj")                                           ,
    TRANS                                          ("trans")                                          ,
    ALPHA                                          ("alpha")                                          ,

    /**
     * These keys use MTL's capitalisation, so "kd" or "KD" does not resolve to COLOR_DIFUSE.
     */
    COLOR_DIFUSE                                   ("Kd")                                             ,
    COLOR_AMBIENT                                  ("Ka")                                             ,
    COLOR_SPECULAR                                 ("Ks")                                             ,
    TRANSMISSION_FILTER                            ("Tf")                                             ,
    DISSOLVE                                       ("d")                                              ,
    DISSOLVE_HALO                                  ("dh")                                             ,
    SPECULAR_HIGHLIGHTS                            ("Ns")                                             ,

    CAMERA_POSITION                                ("camPos")                                         ,
    CAMERA_VPOSITION                               ("vertCamPos")                                     ,

    OPTICAL_DENSITY                                ("Ni")                                             ,
    TEXTURE_DIFFUSE                                ("map_Kd")                                         ,
    TEXTURE_AMBIENT                                ("map_Ka")                                         ,
    TEXTURE_SPECULAR                               ("map_Ks")                                         ,
    TEXTURE_SPECULAR_HIGHTLIGHT                    ("map_Ns")                                         ,
    /**
     * bump and map_Bump are separate constants; because matching is case-sensitive, "map_bump"
     * matches neither and makes fromKey throw.
     */
    TEXTURE_BUMP                                   ("bump")                                           ,
    TEXTURE_NORM                                   ("map_Bump")                                       ,
    TEXTURE_DISPLACEMENT                           ("disp")                                           ,
    TEXTURE_DECAL                                  ("decal")                                          ,
    TEXTURE_ALPHA                                  ("map_d")                                          ,
    TEXTURE_REFLECTION                             ("refl")                                           ,

    /**
     * Directions, positions, colours and shadow intensities each come as five numbered entries 0
     * to 4 plus an II entry, and their keys follow one prefix-plus-suffix pattern, so for example
     * "light_direction" + 0 gives the key of LIGHT_DIRECTION0.
     */
    LIGHT_DIRECTIONII                              ("light_directionII")                              ,
    LIGHT_DIRECTION0                               ("light_direction0")                               ,
    LIGHT_DIRECTION1                               ("light_direction1")                               ,
    LIGHT_DIRECTION2                               ("light_direction2")                               ,
    LIGHT_DIRECTION3                               ("light_direction3")                               ,
    LIGHT_DIRECTION4                               ("light_direction4")                               ,

    LIGHT_POSITIONII                               ("light_positionII")                               ,
    LIGHT_POSITION0                                ("light_position0")                                ,
    LIGHT_POSITION1                                ("light_position1")                                ,
    LIGHT_POSITION2                                ("light_position2")                                ,
    LIGHT_POSITION3                                ("light_position3")                                ,
    LIGHT_POSITION4                                ("light_position4")                                ,

    /**
     * Ia sits in the colour group but has no numbered variants.
     */
    AMBIENT_LIGHT_INTENSITY				           ("Ia")                                             ,
    LIGHT_COLORII                                  ("light_colorII")                                  ,
    LIGHT_COLOR0                                   ("light_color0")                                   ,
    LIGHT_COLOR1                                   ("light_color1")                                   ,
    LIGHT_COLOR2                                   ("light_color2")                                   ,
    LIGHT_COLOR3                                   ("light_color3")                                   ,
    LIGHT_COLOR4                                   ("light_color4")                                   ,

    SHADOW_INTENSITYII                             ("shadow_intensityII")                             ,
    SHADOW_INTENSITY0                              ("shadow_intensity0")                              ,
    SHADOW_INTENSITY1                              ("shadow_intensity1")                              ,
    SHADOW_INTENSITY2                              ("shadow_intensity2")                              ,
    SHADOW_INTENSITY3                              ("shadow_intensity3")                              ,
    SHADOW_INTENSITY4                              ("shadow_intensity4")                              ;

    object MtlPropertyFinder {
        /**
         * Scans the constants in declaration order on each call, since values() returns a fresh
         * array every time, and returns the first whose key equals the argument. An unknown key,
         * such as "Kd " with a trailing space, throws NoSuchElementException rather than returning
         * null, so callers must pass only known keys or catch it.
         */
        fun fromKey(key: String) = MtlProperty.values().first { it.key == key }
    }
}
