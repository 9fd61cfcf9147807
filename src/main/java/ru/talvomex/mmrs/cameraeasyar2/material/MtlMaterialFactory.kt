/*
 * Builds a GLSL vertex and fragment shader pair for an MTL-style material. It starts from two
 * fixed templates and swaps marker comments such as //defineMapKd for real declarations and
 * statements. createMaterial checks which texture keys are present and whether lightCount is
 * positive, then fills the matching markers in both shader strings. It records every uniform,
 * sampler and vertex attribute it adds in three insertion-ordered maps. Markers left untouched
 * stay in the source as GLSL line comments, so any mix of features still yields text without stray
 * placeholders, and the results are packed into one ShaderData.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import app.camera.ar.GlDataType
import app.camera.ar.ShaderData
import app.camera.ar.SubshaderData

/**
 * Holds no mutable state, so one instance can serve any number of createMaterial calls; each call
 * starts from fresh local templates and maps.
 */
class MtlMaterialFactory {

    /**
     * Passed unchanged as the second argument of every ShaderData this factory returns.
     */
    val version: Int = 44

    /**
     * Returns a new ShaderData per call. textures is read only for whether each of six map keys
     * holds a non-null value, so a key mapped to null counts as absent and the texture objects
     * themselves are never used here. lightCount matters only as positive versus zero or less: any
     * positive count produces exactly the two light slots 0 and 1 in the loop below.
     */
    fun createMaterial(lightCount: Int, textures: Map<String, Any>): ShaderData {

        // Vertex-stage uniforms; starts with the transform and projection used for gl_Position and
        // later gains the camera position and, on the normal-map path, the light directions. As a
        // LinkedHashMap it iterates in insertion order.
        val uniforms = linkedMapOf(
            MtlProperty.TRANS to GlDataType.FLOAT_44,
            MtlProperty.PROJ to GlDataType.FLOAT_44)
        // Each pair's first number equals the previous pair's first number plus its second: coord
        // 0 with 3, texcoord 3 with 2, normal 5 with 3, tangent 8 with 3, giving back-to-back
        // ranges 0..2, 3..4, 5..7 and 8..10. texcoord and tangent are added below only when their
        // features are on; the coord and normal pairs stay the same either way.
        val attributes = linkedMapOf(
            "coord" to intArrayOf(0, 3),
            "normal" to intArrayOf(5, 3))
        // Fragment-stage uniforms and samplers, starting with the alpha that the template's last
        // lines multiply into c.a; c itself is not declared in the template and comes from
        // whichever diffuse branch below runs.
        val fragmentTypes = linkedMapOf(
            MtlProperty.ALPHA to GlDataType.FLOAT_11)
        // Every //define or //apply line is a marker that a later replace call may swap for GLSL.
        // Marker order fixes statement order: applyTBN sits before the view and light transforms
        // that read TBN, and fragPos is assigned before applyVaryingTangentFragPositionInVertex
        // reads it.
        var vertexShader = "\n" +
                "            uniform mat4 trans;\n" +
                "            uniform mat4 proj;\n" +
                "            attribute vec3 coord;\n" +
                "            attribute vec3 normal;\n" +
                "            varying vec3 fragPos;\n" +
                "            //defineAttributeTangent\n" +
                "            //defineAttributeVtex\n" +
                "            //defineVaringVtex\n" +
                "            //defineVaringNormal\n" +
                "            //defineVaringViewDir\n" +
                "            //defineLightDir0\n" +
                "            //defineLightDir1\n" +
                "            //defineLightDir2\n" +
                "            //defineLightDir3\n" +
                "            //defineLightDir4\n" +
                "            //defineVertexCamPos\n" +
                "            //defineVaryingTangentFragPos\n" +
                "            //defineVaringTangentViewDir\n" +
                "            //defineVaryingTangentLight0\n" +
                "            //defineVaryingTangentLight1\n" +
                "            //defineVaryingTangentLight2\n" +
                "            //defineVaryingTangentLight3\n" +
                "            //defineVaryingTangentLight4\n" +
                "            //transposeFunc\n" +
                "            void main(void){\n" +
                "                //applyVaringVtex\n" +
                "                //applyVaryingNormal\n" +
                "                //applyTBN\n" +
                "                //applyVaringViewDirTangent\n" +
                "                //applyVaryingTangentLight0\n" +
                "                //applyVaryingTangentLight1\n" +
                "                //applyVaryingTangentLight2\n" +
                "                //applyVaryingTangentLight3\n" +
                "                //applyVaryingTangentLight4\n" +
                "                //applyVaringViewDirSimple\n" +
                "                fragPos = coord;\n" +
                "                //applyVaryingTangentFragPositionInVertex\n" +
                "                gl_Position = proj*trans*vec4(coord, 1.0);\n" +
                "                \n" +
                "            }\n" +
                "            "
        // Statement order inside main is what makes the lighting work. Diffuse light is summed and
        // multiplied into c, and ambient is added. Next, applyInvalidateSumlight resets sumLight,
        // and the specular terms are summed into the same variable, scaled by Ks or map_Ks and
        // added to c. Only then is alpha applied and gl_FragColor written.
        var fragmentShader = "\n" +
                "            #ifdef GL_ES\n" +
                "            precision highp float;\n" +
                "            #endif\n" +
                "            varying vec3 fragPos;\n" +
                "            //defineVaryingTangentFragPos\n" +
                "            \n" +
                "            //defineVaringVtex\n" +
                "            //defineVaringNormal\n" +
                "            //defineVaringViewDir\n" +
                "            //defineCameraPosition\n" +
                "            //defineKa\n" +
                "            //defineColorKd\n" +
                "            //defineDissolve\n" +
                "            //defineMapKa\n" +
                "            //defineMapKd\n" +
                "            //defineMapD\n" +
                "            //defineMapBump\n" +
                "            //defineSpecularMap\n" +
                "            uniform float alpha;\n" +
                "            //defineAbmientLight\n" +
                "            //defineSpecularColor\n" +
                "            //defineSpecularHighlights\n" +
                "            //defineSpecularHighLightMap\n" +
                "            //defineVaryingTangentLight0\n" +
                "            //defineVaryingTangentLight1\n" +
                "            //defineVaryingTangentLight2\n" +
                "            //defineVaryingTangentLight3\n" +
                "            //defineVaryingTangentLight4\n" +
                "            //defineLightDir0\n" +
                "            //defineLightDir1\n" +
                "            //defineLightDir2\n" +
                "            //defineLightDir3\n" +
                "            //defineLightDir4\n" +
                "            //defineLightColor0\n" +
                "            //defineLightColor1\n" +
                "            //defineLightColor2\n" +
                "            //defineLightColor3\n" +
                "            //defineLightColor4\n" +
                "            //defineShadowIntensity0\n" +
                "            //defineShadowIntensity1\n" +
                "            //defineShadowIntensity2\n" +
                "            //defineShadowIntensity3\n" +
                "            //defineShadowIntensity4\n" +
                "            \n" +
                "            void main(void)\n" +
                "            {\n" +
                "                //defineSumLight\n" +
                "                //applyNormalVec\n" +
                "                //applyMapKdDColor\n" +
                "                //applyKdDColor\n" +
                "                \n" +
                "                //applyDissolveMap\n" +
                "                //applyDissolveFactor\n" +
                "                //applyNormalMap\n" +
                "                //applyLight0\n" +
                "                //applyLight1\n" +
                "                //applyLight2\n" +
                "                //applyLight3\n" +
                "                //applyLight4\n" +
                "                //applyReflectionDir0\n" +
                "                //applyReflectionDir1\n" +
                "                //applyReflectionDir2\n" +
                "                //applyReflectionDir3\n" +
                "                //applyReflectionDir4\n" +
                "                //applyReflectionDirTangent0\n" +
                "                //applyReflectionDirTangent1\n" +
                "                //applyReflectionDirTangent2\n" +
                "                //applyReflectionDirTangent3\n" +
                "                //applyReflectionDirTangent4\n" +
                "                //applyVTangentLight0\n" +
                "                //applyVTangentLight1\n" +
                "                //applyVTangentLight2\n" +
                "                //applyVTangentLight3\n" +
                "                //applyVTangentLight4\n" +
                "                //applySumLight\n" +
                "                //applyAmbientLight\n" +
                "                //applyAmbientMapLight\n" +
                "                //applyInvalidateSumlight\n" +
                "                //applyViewDirectionInFragment\n" +
                "                //applyViewDirectionTangentInFragment\n" +
                "                //applySpecularHighLightMap\n" +
                "                //applySpecularLight0\n" +
                "                //applySpecularLight1\n" +
                "                //applySpecularLight2\n" +
                "                //applySpecularLight3\n" +
                "                //applySpecularLight4\n" +
                "                //applySpecularComponent\n" +
                "                //applySpecularMap\n" +
                "                c.a *= alpha;\n" +
                "                gl_FragColor = c;\n" +
                "            }\n" +
                "            "

        // Only these six keys are examined; any other entries in textures have no effect on the
        // generated code.
        val hasDiffuseKd = textures["map_Kd"] != null
        // Set by map_Bump; when lights are present it selects the tangent-space normal-mapping
        // path in every lit block below.
        val hasDissolveMap = textures["map_Bump"] != null
        val hasAlphaMap = textures["map_d"] != null
        val hasSpecularMap = textures["map_Ks"] != null
        val hasSpecularHighlightMap = textures["map_Ns"] != null
        val hasAmbientMap = textures["map_Ka"] != null
        // Zero or a negative count builds an unlit shader whose colour is Kd or the map_Kd blend,
        // optionally masked by map_d, plus the ambient term.
        val hasLights = lightCount > 0
        // These snippets are reused below; texCoordVaryingVertex goes into both shaders so the
        // varying is declared identically on each side.
        var texCoordAttributes = "\n" +
                "            attribute vec2 texcoord;\n" +
                "            "
        var texCoordVaryingVertex = "\n" +
                "            varying vec2 vtexcoord;\n" +
                "            "
        var texCoordVertexApply = "\n" +
                "            vtexcoord = texcoord;\n" +
                "            "
        // Every texture read below samples vtexcoord, so any one present map turns on the texcoord
        // attribute and varying.
        val requiredCoords = (hasDiffuseKd || hasDissolveMap || hasAlphaMap || hasSpecularMap
                || hasSpecularHighlightMap || hasAmbientMap)
        if (requiredCoords) {
            // Registered with the pair (3, 2), filling the range between coord and normal.
            attributes["texcoord"] = intArrayOf(3, 2)
            vertexShader = vertexShader.replace("//defineAttributeVtex",
                texCoordAttributes)
            vertexShader = vertexShader.replace("//defineVaringVtex",
                texCoordVaryingVertex)
            vertexShader = vertexShader.replace("//applyVaringVtex",
                texCoordVertexApply)
            // Without this fragment-side declaration the vtexcoord reads in later texture snippets
            // would not compile; both shaders are kept in step inside this one block.
            fragmentShader = fragmentShader.replace("//defineVaringVtex",
                texCoordVaryingVertex)

        }
        // Exactly one of the two branches defines c, as vec4(Kd, d) either way, so every later
        // snippet that touches c can rely on it; Kd and d are declared in both branches.
        if (hasDiffuseKd) {
            fragmentTypes[MtlProperty.TEXTURE_DIFFUSE] = GlDataType.SAMPLER_2D_A1
            fragmentShader = fragmentShader.replace("//defineMapKd", "\n" +
                    "            uniform sampler2D map_Kd;\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//defineColorKd", "\n" +
                    "            uniform vec3 Kd;\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//defineDissolve", "\n" +
                    "            uniform float d;\n" +
                    "            ")
            // Blends the diffuse texture over Kd by the texel's own alpha and flips V with 1.0 -
            // y. Example: texel alpha 0.25, Kd (1, 0, 0), texel rgb (0, 0, 1) gives c.rgb =
            // 0.75·(1, 0, 0) + 0.25·(0, 0, 1) = (0.75, 0, 0.25); c.a stays d.
            fragmentShader = fragmentShader.replace("//applyMapKdDColor", "\n" +
                    "            vec4 c = vec4(Kd, d);\n" +
                    "            vec4 c1 = texture2D(map_Kd, vec2(vtexcoord.x, 1.0 - vtexcoord.y));\n" +
                    "            c.rgb = (1.0 - c1.a) * c.rgb + c1.a * c1.rgb;\n" +
                    "            ")
        } else {
            fragmentShader = fragmentShader.replace("//defineDissolve",
                "\n" +
                        "            uniform float d;\n" +
                        "            ")
            fragmentShader = fragmentShader.replace("//defineColorKd",
                "\n" +
                        "            uniform vec3 Kd;\n" +
                        "            ")
            // Without a diffuse map the colour is just Kd with alpha d, and //applyMapKdDColor
            // stays a comment.
            fragmentShader = fragmentShader.replace("//applyKdDColor",
                "\n" +
                        "            vec4 c = vec4(Kd, d);\n" +
                        "            ")
        }
        // Kd and d are declared by both diffuse branches, so their types are registered once here
        // for every material.
        fragmentTypes[MtlProperty.COLOR_DIFUSE] = GlDataType.FLOAT_13
        fragmentTypes[MtlProperty.DISSOLVE] = GlDataType.FLOAT_11
        // The normal source is chosen here: with map_Bump it is read from the texture in tangent
        // space, otherwise from the interpolated vertex normal. Unlit materials take neither path,
        // so norm is never declared, and no snippet that reads it is inserted either.
        if (hasLights) {
            if (hasDissolveMap) {
                vertexShader = vertexShader.replace("//defineAttributeTangent",
                    "\n" +
                            "            attribute vec3 tangent;\n" +
                            "            ")
                // Builds the basis: T is made orthogonal to N by subtracting its projection onto
                // N, and B completes the frame with a cross product. The transposed matrix has
                // rows T, B and N, so TBN * v yields v's components along those three axes. Both
                // tangent and normal are negated before use.
                vertexShader = vertexShader.replace("//applyTBN",
                    "\n" +
                            "            vec3 T = -normalize(tangent);\n" +
                            "            vec3 N = -normalize(normal);\n" +
                            "            T = normalize(T - dot(T, N) * N);\n" +
                            "            vec3 B = cross(N, T);\n" +
                            "            mat3 TBN = transpose(mat3(T, B, N));\n" +
                            "            ")
                // GLSL ES 1.00 has no built-in transpose, so this helper is inserted at file scope
                // ahead of main, where applyTBN calls it; only this path adds it.
                vertexShader = vertexShader.replace("//transposeFunc",
                    "\n" +
                            "            highp mat3 transpose(in mat3 inMatrix) {\n" +
                            "                vec3 i0 = inMatrix[0];\n" +
                            "                vec3 i1 = inMatrix[1];\n" +
                            "                vec3 i2 = inMatrix[2];\n" +
                            "\n" +
                            "                mat3 outMatrix = mat3(\n" +
                            "                             vec3(i0.x, i1.x, i2.x),\n" +
                            "                             vec3(i0.y, i1.y, i2.y),\n" +
                            "                             vec3(i0.z, i1.z, i2.z)\n" +
                            "                             );\n" +
                            "\n" +
                            "                return outMatrix;\n" +
                            "            }\n" +
                            "            ")
                // The tangent attribute takes the pair (8, 3), directly after normal's range.
                attributes["tangent"] = intArrayOf(8, 3)
                fragmentTypes[MtlProperty.TEXTURE_NORM] = GlDataType.SAMPLER_2D_A2
                fragmentShader = fragmentShader.replace("//defineMapBump",
                    "\n" +
                            "            uniform sampler2D map_Bump;\n" +
                            "            ")
                // Unpacks the stored normal from the 0..1 texel range to -1..1: a texel of (0.5,
                // 0.5, 1.0) becomes (0, 0, 1) before normalizing. Its marker comes before every
                // light marker that reads norm.
                fragmentShader = fragmentShader.replace("//applyNormalMap",
                    "\n" +
                            "            vec3 norm = texture2D(map_Bump, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).rgb;\n" +
                            "            norm = normalize(norm * 2.0 - 1.0);\n" +
                            "            ")
            } else {
                // On the vertex-normal path the normal travels through a varying; its vertex and
                // fragment declarations must match, hence the paired replacements in both strings.
                vertexShader = vertexShader.replace("//defineVaringNormal",
                    "\n" +
                            "            varying vec3 vnormal;\n" +
                            "            ")
                vertexShader = vertexShader.replace("//applyVaryingNormal",
                    "\n" +
                            "            vnormal = normal;\n" +
                            "            ")
                fragmentShader = fragmentShader.replace("//defineVaringNormal",
                    "\n" +
                            "            varying vec3 vnormal;\n" +
                            "            ")
                // Normalized again per fragment because interpolating unit normals across a
                // triangle can shorten them.
                fragmentShader = fragmentShader.replace("//applyNormalVec", "\n" +
                        "            vec3 norm = vnormal;\n" +
                        "            norm = normalize(norm);\n" +
                        "            ")
            }
        }
        // map_d does not depend on lighting. Its alpha multiplies c.a: d = 0.8 and texel alpha 0.5
        // give c.a = 0.4, before the final multiply by alpha.
        if (hasAlphaMap) {
            fragmentTypes[MtlProperty.TEXTURE_ALPHA] = GlDataType.SAMPLER_2D_A3
            fragmentShader = fragmentShader.replace("//defineMapD", "\n" +
                    "            uniform sampler2D map_d;\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//applyDissolveMap",
                "\n" +
                        "            vec4 dv = texture2D(map_d, vec2(vtexcoord.x, 1.0 - vtexcoord.y));\n" +
                        "            c.a *= dv.a;\n" +
                        "            ")
        }
        // sumLight is declared at the top of main so the per-light diffuse snippets can add to it.
        // //applySumLight then scales c by the total: c.rgb (0.5, 0.5, 0.5) with sumLight (0.8,
        // 0.6, 1.0) becomes (0.4, 0.3, 0.5).
        if (hasLights) {
            fragmentShader = fragmentShader.replace("//defineSumLight", "\n" +
                    "            vec3 sumLight = vec3(0.0);\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//applySumLight", "\n" +
                    "            c.rgb *= sumLight.rgb;\n" +
                    "            ")
            // This type is entered only here, inside the lit path.
            fragmentTypes[MtlProperty.AMBIENT_LIGHT_INTENSITY] = GlDataType.FLOAT_13
        }
        // With map_Ka the texel colour is added directly to c.rgb; without it Ka scaled by Ia is
        // added. Both markers follow //applySumLight in the template, so ambient is not scaled by
        // the diffuse light sum.
        if (hasAmbientMap) {
            fragmentShader = fragmentShader.replace("//defineMapKa", "\n" +
                    "            uniform sampler2D map_Ka;\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//defineAbmientLight",
                "\n" +
                        "            uniform vec3 Ia;\n" +
                        "            ")
            fragmentShader = fragmentShader.replace("//applyAmbientMapLight",
                "\n" +
                        "            c.rgb += texture2D(map_Ka, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).rgb;\n" +
                        "            ")
            fragmentTypes[MtlProperty.TEXTURE_AMBIENT] = GlDataType.SAMPLER_2D_A0
        } else {
            fragmentShader = fragmentShader.replace("//defineKa", "\n" +
                    "            uniform vec3 Ka;\n" +
                    "            ")
            fragmentShader = fragmentShader.replace("//defineAbmientLight",
                "\n" +
                        "            uniform vec3 Ia;\n" +
                        "            ")
            // Example: Ka (0.2, 0.2, 0.2) and Ia (0.5, 0.5, 0.5) add (0.1, 0.1, 0.1) to c.rgb.
            fragmentShader = fragmentShader.replace("//applyAmbientLight",
                "\n" +
                        "            c.rgb += Ka * Ia;\n" +
                        "            ")
            fragmentTypes[MtlProperty.COLOR_AMBIENT] = GlDataType.FLOAT_13
        }
        // On the normal-map path the camera and fragment positions are moved into tangent space in
        // the vertex shader, so viewDir lives in the same space as norm and the light vectors.
        // Otherwise viewDir is formed in the fragment shader from camPos and fragPos, which holds
        // the vertex coord without the trans matrix applied.
        if (hasLights) {
            if (hasDissolveMap) {
                vertexShader = vertexShader.replace("//defineVaringViewDir",
                    "\n" +
                            "            varying vec3 varyingViewPos;\n" +
                            "            ")
                vertexShader = vertexShader.replace(
                    "//defineVaryingTangentFragPos", "\n" +
                        "            varying vec3 tangentFragPos;\n" +
                        "            ")
                vertexShader = vertexShader.replace("//defineVertexCamPos",
                    "\n" +
                            "            uniform vec3 vertCamPos;\n" +
                            "            ")
                // vertCamPos is the vertex uniform registered below as CAMERA_VPOSITION; TBN is
                // available because //applyTBN precedes this marker in the template.
                vertexShader = vertexShader.replace("//applyVaringViewDirTangent",
                    "\n" +
                            "            varyingViewPos = TBN * vertCamPos;\n" +
                            "            ")
                // Must come after fragPos = coord, which is why its marker follows that line in
                // the template.
                vertexShader = vertexShader.replace(
                    "//applyVaryingTangentFragPositionInVertex", "\n" +
                        "            tangentFragPos = TBN * fragPos;\n" +
                        "            ")
                uniforms[MtlProperty.CAMERA_VPOSITION] = GlDataType.FLOAT_13
                fragmentShader = fragmentShader.replace("//defineVaringViewDir",
                    "\n" +
                            "            varying vec3 varyingViewPos;\n" +
                            "            ")
                fragmentShader = fragmentShader.replace(
                    "//defineVaryingTangentFragPos", "\n" +
                        "            varying vec3 tangentFragPos;\n" +
                        "            ")
                fragmentShader = fragmentShader.replace(
                    "//defineCameraPosition", "\n" +
                        "            uniform vec3 camPos;\n" +
                        "            ")
                // Clears the diffuse sum after it has been multiplied into c, so the same variable
                // can gather specular terms; its marker sits after both ambient markers.
                fragmentShader = fragmentShader.replace(
                    "//applyInvalidateSumlight", "\n" +
                        "            sumLight = vec3(0.0);\n" +
                        "            ")
                // Both positions arrive already in tangent space from the vertex shader.
                fragmentShader = fragmentShader.replace(
                    "//applyViewDirectionTangentInFragment", "\n" +
                        "            vec3 viewDir = normalize(varyingViewPos - tangentFragPos);\n" +
                        "            ")
            } else {
                fragmentShader = fragmentShader.replace(
                    "//defineCameraPosition", "\n" +
                        "            uniform vec3 camPos;\n" +
                        "            ")
                fragmentShader = fragmentShader.replace(
                    "//applyInvalidateSumlight", "\n" +
                        "            sumLight = vec3(0.0);\n" +
                        "            ")
                // Example: camPos (0, 0, 5) and fragPos (0, 0, 1) give viewDir (0, 0, 1).
                fragmentShader = fragmentShader.replace(
                    "//applyViewDirectionInFragment", "\n" +
                        "            vec3 viewDir = normalize(camPos - fragPos);\n" +
                        "            ")
            }
            // camPos is declared on both view-direction paths, so its type is registered for every
            // lit material.
            fragmentTypes[MtlProperty.CAMERA_POSITION] = GlDataType.FLOAT_13
            // Chooses how the specular sum is tinted: per texel by map_Ks or uniformly by Ks. Both
            // snippets then add the tinted sum to c.rgb, and their markers follow every
            // //applySpecularLight marker, so the sum is complete when they run.
            if (hasSpecularMap) {
                fragmentShader = fragmentShader.replace(
                    "//defineSpecularMap", "\n" +
                        "            uniform sampler2D map_Ks;\n" +
                        "            ")
                // The vec3 constructor on the vec4 texel keeps rgb and drops alpha.
                fragmentShader = fragmentShader.replace(
                    "//applySpecularMap", "\n" +
                        "            sumLight *= vec3(texture2D(map_Ks, vec2(vtexcoord.x, 1.0 - vtexcoord.y)));\n" +
                        "            c.rgb += sumLight.rgb;\n" +
                        "            ")
                fragmentTypes[MtlProperty.TEXTURE_SPECULAR] = GlDataType.SAMPLER_2D_A4
            } else {
                fragmentShader = fragmentShader.replace(
                    "//defineSpecularColor", "\n" +
                        "            uniform vec3 Ks;\n" +
                        "            ")
                fragmentShader = fragmentShader.replace(
                    "//applySpecularComponent", "\n" +
                        "            sumLight *= Ks;\n" +
                        "            c.rgb += sumLight.rgb;\n" +
                        "            ")
                fragmentTypes[MtlProperty.COLOR_SPECULAR] = GlDataType.FLOAT_13
            }
            // Ns is the exponent read by every per-light specular snippet; it comes from map_Ns or
            // from a uniform and is declared exactly once either way.
            if (hasSpecularHighlightMap) {
                fragmentShader = fragmentShader.replace(
                    "//defineSpecularHighLightMap", "\n" +
                        "            uniform sampler2D map_Ns;\n" +
                        "            ")
                // Scales the red channel from 0..1 up to 0..1000, so r = 0.032 gives Ns = 32. Its
                // marker precedes the specular light markers, so Ns is set before the pow calls
                // read it.
                fragmentShader = fragmentShader.replace(
                    "//applySpecularHighLightMap", "\n" +
                        "            float Ns = texture2D(map_Ns, vec2(vtexcoord.x, 1.0 - vtexcoord.y)).r * 1000.;\n" +
                        "            ")
                fragmentTypes[MtlProperty.TEXTURE_SPECULAR_HIGHTLIGHT] = GlDataType.SAMPLER_2D_A5
            } else {
                fragmentShader = fragmentShader.replace(
                    "//defineSpecularHighlights", "\n" +
                        "            uniform float Ns;\n" +
                        "            ")
                fragmentTypes[MtlProperty.SPECULAR_HIGHLIGHTS] = GlDataType.FLOAT_11
            }
            // "II" in the templates below stands for the light index
            for (i in 0 until 2) {
                // Only indices 0 and 1 are filled, whatever positive lightCount is passed; markers
                // for indices 2 to 4 remain comments. Replacing II per index gives each light
                // distinct names such as light_color0 and light_color1.
                val xi = i.toString()
                // On the normal-map path each light direction is a vertex uniform turned by TBN
                // into a varying. The lighting math then runs in the same tangent space as the
                // sampled normal.
                if (hasDissolveMap) {
                    vertexShader = vertexShader.replace(
                        "//defineVaryingTangentLight$xi", ("\n" +
                            "            varying vec3 vtangentLightII;\n" +
                            "            ").replace("II", xi))
                    vertexShader = vertexShader.replace("//applyVaryingTangentLight$xi",
                        ("\n" +
                                "            vtangentLightII = TBN * light_directionII;\n" +
                                "            ").replace("II", xi))
                    vertexShader = vertexShader.replace("//defineLightDir$xi",
                        ("\n" +
                                "            uniform vec3 light_directionII;\n" +
                                "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace(
                        "//defineVaryingTangentLight$xi", ("\n" +
                            "            varying vec3 vtangentLightII;\n" +
                            "            ").replace("II", xi))
                    // Diffuse term with a floor: max(..., 1.0 - shadow_intensity) keeps the factor
                    // from dropping below that floor and min caps it at 1. Example: dot -0.3 and
                    // shadow_intensity 0.6 give max(-0.3, 0.4) = 0.4, so 0.4 × light_color is
                    // added. Unlike the other path, the direction is not negated here.
                    fragmentShader = fragmentShader.replace("//applyVTangentLight$xi",
                        ("\n" +
                                "            sumLight += min(1.0, max(dot(norm, normalize(vtangentLightII)), 1.0 - shadow_intensityII)) * light_colorII;\n" +
                                "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace("//defineLightColor$xi",
                        ("\n" +
                                "            uniform vec3 light_colorII;\n" +
                                "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace("//defineShadowIntensity$xi",
                        ("\n" +
                                "            uniform float shadow_intensityII;\n" +
                                "            ").replace("II", xi))
                    // The reflected vector feeds the specular snippet below; the reflection
                    // markers sit after the light markers and before viewDir is computed, and
                    // neither reads the other.
                    fragmentShader = fragmentShader.replace("//applyReflectionDirTangent$xi",
                        ("\n" +
                                "            vec3 reflectDirII = reflect(normalize(vtangentLightII), norm);\n" +
                                "            ").replace("II", xi))
                    // Example: dot(viewDir, reflectDir) 0.9 and Ns 2 add 0.81 × light_color; a
                    // negative dot is clamped to 0 first, so for positive Ns it adds nothing.
                    fragmentShader = fragmentShader.replace("//applySpecularLight$xi",
                        ("\n" +
                                "            sumLight += max(pow(max(dot(viewDir, reflectDirII), 0.0), Ns), 0.0) * light_colorII;\n" +
                                "            ").replace("II", xi))
                    // Keys are looked up from the same indexed names used in the GLSL, so uniform
                    // names and property keys stay in step.
                    val lightColorKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "light_colorII".replace("II", xi))
                    val lightDirKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "light_directionII".replace("II", xi))
                    val shadowKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "shadow_intensityII".replace("II", xi))
                    // The direction goes with the vertex uniforms because only the vertex shader
                    // declares it on this path; colour and shadow intensity stay fragment
                    // uniforms.
                    uniforms[lightDirKey] = GlDataType.FLOAT_13
                    fragmentTypes[lightColorKey] = GlDataType.FLOAT_13
                    fragmentTypes[shadowKey] = GlDataType.FLOAT_11
                } else {
                    // Without a normal map every light uniform, direction included, is declared
                    // and used only in the fragment shader, and the vertex shader's light markers
                    // stay comments.
                    fragmentShader = fragmentShader.replace(
                        "//defineLightColor$xi", ("\n" +
                            "            uniform vec3 light_colorII;\n" +
                            "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace(
                        "//defineLightDir$xi", ("\n" +
                            "            uniform vec3 light_directionII;\n" +
                            "            ").replace("II", xi))
                    // Same floored diffuse formula as above, with the direction negated. Example:
                    // direction (0, -1, 0) and norm (0, 1, 0) give dot 1, so the full light_color
                    // is added.
                    fragmentShader = fragmentShader.replace("//applyLight$xi",
                        ("\n" +
                                "            sumLight += min(1.0, max(dot(norm, -normalize(light_directionII)), 1.0 - shadow_intensityII)) * light_colorII;\n" +
                                "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace(
                        "//defineShadowIntensity$xi", ("\n" +
                            "            uniform float shadow_intensityII;\n" +
                            "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace(
                        "//applyReflectionDir$xi", ("\n" +
                            "            vec3 reflectDirII = reflect(normalize(light_directionII), norm);\n" +
                            "            ").replace("II", xi))
                    fragmentShader = fragmentShader.replace(
                        "//applySpecularLight$xi", ("\n" +
                            "            sumLight += max(pow(max(dot(viewDir, reflectDirII), 0.0), Ns), 0.0) * light_colorII;\n" +
                            "            ").replace("II", xi))
                    val lightColorKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "light_colorII".replace("II", xi))
                    val lightDirKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "light_directionII".replace("II", xi))
                    val shadowKey = MtlProperty.MtlPropertyFinder.fromKey(
                        "shadow_intensityII".replace("II", xi))
                    // All three per-light types go to the fragment map here, matching where they
                    // are declared.
                    fragmentTypes[lightColorKey] = GlDataType.FLOAT_13
                    fragmentTypes[lightDirKey] = GlDataType.FLOAT_13
                    fragmentTypes[shadowKey] = GlDataType.FLOAT_11
                }
            }
        }
        // The vertex part carries the attribute pairs and vertex uniforms; the fragment part gets
        // an empty attribute map, since fragment shaders take no attributes. The first ShaderData
        // argument is an empty string.
        return ShaderData("", version, SubshaderData("v", vertexShader, attributes, uniforms),
            SubshaderData("f", fragmentShader, LinkedHashMap(), fragmentTypes))
    }
}
