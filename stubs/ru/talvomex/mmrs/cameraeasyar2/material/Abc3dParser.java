// Stand-in for the native abc3d library (see abc3d.java): parses the OBJ file and the MTL files
// its mtllib lines name (positions, texture coordinates, normals, polygon faces fan-triangulated,
// usemtl groups; Ka/Kd/Ks/Ni/Ns/d/Tr/illum and the map_* names), then builds the interleaved
// per-material triangle buffer. Results live in JNA memory kept until abc3d_free_obj_buffers.
package ru.talvomex.mmrs.cameraeasyar2.material;

import android.util.Log;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses an OBJ file in Java into JNA structures, with the parse filed in a static map under the
 * data structure's address. abc3d_parse_obj_file reads positions, texture coordinates, normals and
 * faces, fan-triangulated into corner lists per material. It also fills the attrib counts, bounds
 * and material slices, checks is_canceled every 2000 lines, and copies the mtllib materials into
 * tinyobj_material_t fields by reflection. abc3d_construct_output_vertex_buffer does nothing
 * unless that parse is found; it then writes 11 floats per vertex (position, uv, normal, tangent)
 * and each slice's vertex offset. abc3d_free_obj_buffers drops the map entry and clears the data's
 * pointers.
 */
public class Abc3dParser implements abc3d {
    private static final int FLOATS_PER_VERTEX = 11;

    /** What one parse holds on to until it is freed, keyed by the result structure's address. */
    private static final class Parsed {
        final List<float[]> positions = new ArrayList<>();
        final List<float[]> texcoords = new ArrayList<>();
        final List<float[]> normals = new ArrayList<>();
        /** material name -> triangle corners (position, texcoord, normal index; -1 when absent). */
        final LinkedHashMap<String, List<int[]>> faces = new LinkedHashMap<>();
        final List<Object> keep = new ArrayList<>();
    }

    private static final Map<Pointer, Parsed> results = new HashMap<>();

    /** The log lines collected since the last print. */
    public static final class NativeLog {
        private final StringBuilder lines = new StringBuilder();

        synchronized void add(String line) { lines.append(line).append('\n'); }

        public synchronized void print(String prefix) {
            if (lines.length() > 0) Log.w("abc3d", prefix + lines);
            lines.setLength(0);
        }
    }

    @Override
    public void abc3d_parse_obj_file(String path, abc3d_obj_buffers_data_t.ByReference data) {
        File file = new File(path);
        Parsed parsed = new Parsed();
        tinyobj_attrib_t.ByReference attrib = new tinyobj_attrib_t.ByReference();
        attrib.progress_state = 2;
        attrib.write();
        parsed.keep.add(attrib);
        data.attrib = attrib;
        data.writeField("attrib");
        List<String> mtllibs = new ArrayList<>();
        String material = "";
        long total = Math.max(1, file.length());
        long read = 0;
        int lineNo = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                read += line.length() + 1;
                if (++lineNo % 2000 == 0) {
                    if (((Integer) attrib.readField("is_canceled")) != 0) {
                        log.add("parse canceled at line " + lineNo);
                        return;
                    }
                    attrib.progress = read / (float) total;
                    attrib.writeField("progress");
                }
                String[] t = line.trim().split("\\s+");
                switch (t[0]) {
                    case "v": parsed.positions.add(floats(t, 3)); break;
                    case "vt": {
                        float[] uv = floats(t, 2);
                        if (uv[0] < 0f || uv[0] > 1f || uv[1] < 0f || uv[1] > 1f) attrib.vt_overflow = 1;
                        parsed.texcoords.add(uv);
                        break;
                    }
                    case "vn": parsed.normals.add(floats(t, 3)); break;
                    case "usemtl": material = t.length > 1 ? line.trim().substring(6).trim() : ""; break;
                    case "mtllib": mtllibs.add(line.trim().substring(6).trim()); break;
                    case "f": addFace(parsed, material, t); break;
                    default: break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("abc3d: can't read " + path, e);
        }
        attrib.progress_state = 4;
        attrib.progress = 1f;
        attrib.num_vertices = parsed.positions.size();
        attrib.num_texcoords = parsed.texcoords.size();
        attrib.num_normals = parsed.normals.size();
        int triangles = 0;
        for (List<int[]> f : parsed.faces.values()) triangles += f.size() / 3;
        attrib.num_faces = triangles;

        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] p : parsed.positions) {
            for (int i = 0; i < 3; i++) {
                bounds[i] = Math.min(bounds[i], p[i]);
                bounds[i + 3] = Math.max(bounds[i + 3], p[i]);
            }
        }
        if (parsed.positions.isEmpty()) bounds = new float[6];
        Memory boundsMemory = new Memory(6 * 4);
        boundsMemory.write(0, bounds, 0, 6);
        parsed.keep.add(boundsMemory);
        attrib.bounds = boundsMemory;

        int sliceCount = parsed.faces.size();
        if (sliceCount > 0) {
            material_face_slices_t.ByReference first = new material_face_slices_t.ByReference();
            Structure[] slices = first.toArray(sliceCount);
            int i = 0;
            for (String name : parsed.faces.keySet()) {
                material_face_slices_t slice = (material_face_slices_t) slices[i++];
                slice.material_name = name;
                slice.vertex_count = new size_t(parsed.faces.get(name).size());
                slice.write();
            }
            parsed.keep.add(slices);
            attrib.material_faces = first;
        }
        attrib.material_faces_length = new size_t(sliceCount);
        attrib.write();

        List<Map<String, Object>> materials = new ArrayList<>();
        for (String lib : mtllibs) readMtl(new File(file.getParentFile(), lib.replace('\\', '/')), materials);
        if (!materials.isEmpty()) {
            Structure[] array = allocMaterials(parsed, data, materials.size());
            for (int i = 0; i < materials.size(); i++) {
                tinyobj_material_t m = (tinyobj_material_t) array[i];
                for (Map.Entry<String, Object> e : materials.get(i).entrySet()) {
                    try {
                        m.getClass().getField(e.getKey()).set(m, e.getValue());
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
                m.write();
            }
        }
        data.write();
        synchronized (results) {
            results.put(data.getPointer(), parsed);
        }
        log.add("parsed " + file.getName() + ": " + parsed.positions.size() + " v, " + triangles + " triangles, "
                + sliceCount + " material slices, " + materials.size() + " materials");
    }

    private static float[] floats(String[] t, int n) {
        float[] r = new float[n];
        for (int i = 0; i < n && i + 1 < t.length; i++) r[i] = Float.parseFloat(t[i + 1]);
        return r;
    }

    private static int index(String s, int count) {
        if (s.isEmpty()) return -1;
        int i = Integer.parseInt(s);
        return i < 0 ? count + i : i - 1;
    }

    private static void addFace(Parsed parsed, String material, String[] t) {
        List<int[]> corners = new ArrayList<>();
        for (int i = 1; i < t.length; i++) {
            String[] parts = t[i].split("/", -1);
            corners.add(new int[]{
                    index(parts[0], parsed.positions.size()),
                    parts.length > 1 ? index(parts[1], parsed.texcoords.size()) : -1,
                    parts.length > 2 ? index(parts[2], parsed.normals.size()) : -1});
        }
        List<int[]> list = parsed.faces.get(material);
        if (list == null) {
            list = new ArrayList<>();
            parsed.faces.put(material, list);
        }
        for (int i = 1; i + 1 < corners.size(); i++) {
            list.add(corners.get(0));
            list.add(corners.get(i));
            list.add(corners.get(i + 1));
        }
    }

    private static void readMtl(File mtl, List<Map<String, Object>> out) {
        if (!mtl.isFile()) {
            log.add("mtllib not found: " + mtl.getName());
            return;
        }
        Map<String, Object> m = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mtl), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("newmtl")) {
                    m = new LinkedHashMap<>();
                    m.put("name", line.trim().substring(6).trim());
                    out.add(m);
                    continue;
                }
                if (m == null || t.length < 2) continue;
                String last = t[t.length - 1];
                switch (t[0]) {
                    case "Ka": m.put("ambient", floats(t, 3)); break;
                    case "Kd": m.put("diffuse", floats(t, 3)); break;
                    case "Ks": m.put("specular", floats(t, 3)); break;
                    case "Ni": m.put("ni", Float.parseFloat(t[1])); break;
                    case "Ns": m.put("ns", Float.parseFloat(t[1])); break;
                    case "d": m.put("dissolve", Float.parseFloat(t[1])); break;
                    case "Tr": m.put("dissolve", 1f - Float.parseFloat(t[1])); break;
                    case "illum": m.put("illum", Integer.parseInt(t[1])); break;
                    case "map_Ka": m.put("ambient_texname", last); break;
                    case "map_Kd": m.put("diffuse_texname", last); break;
                    case "map_Ks": m.put("specular_texname", last); break;
                    case "map_Ns": m.put("specular_highlight_texname", last); break;
                    case "map_bump": case "map_Bump": case "bump": m.put("bump_texname", last); break;
                    case "norm": m.put("norm_texname", last); break;
                    case "disp": m.put("displacement_texname", last); break;
                    case "map_d": m.put("alpha_texname", last); break;
                    default: break;
                }
            }
        } catch (IOException e) {
            log.add("mtllib read error " + mtl.getName() + ": " + e);
        }
    }

    private static Structure[] allocMaterials(Parsed parsed, abc3d_obj_buffers_data_t data, int count) {
        tinyobj_material_t.ByReference first = new tinyobj_material_t.ByReference();
        Structure[] array = first.toArray(count);
        for (Structure s : array) s.write();
        parsed.keep.add(array);
        data.materials = first;
        data.materials_length = new size_t(count);
        data.writeField("materials");
        data.writeField("materials_length");
        return array;
    }

    @Override
    public void callocMaterialToResult(size_t count, abc3d_obj_buffers_data_t.ByReference data) {
        Parsed parsed;
        synchronized (results) {
            parsed = results.get(data.getPointer());
        }
        if (parsed == null) parsed = new Parsed();
        allocMaterials(parsed, data, count.intValue());
    }

    @Override
    public void abc3d_construct_output_vertex_buffer(abc3d_obj_buffers_data_t.ByReference data, Pointer progressCallback) {
        Parsed parsed;
        synchronized (results) {
            parsed = results.get(data.getPointer());
        }
        if (parsed == null) return;
        int vertices = 0;
        for (List<int[]> f : parsed.faces.values()) vertices += f.size();
        float[] out = new float[Math.max(1, vertices) * FLOATS_PER_VERTEX];
        int v = 0;
        for (List<int[]> corners : parsed.faces.values()) {
            for (int c = 0; c + 2 < corners.size(); c += 3) {
                float[][] p = new float[3][];
                float[][] uv = new float[3][];
                for (int k = 0; k < 3; k++) {
                    int[] corner = corners.get(c + k);
                    p[k] = corner[0] >= 0 && corner[0] < parsed.positions.size() ? parsed.positions.get(corner[0]) : new float[3];
                    uv[k] = corner[1] >= 0 && corner[1] < parsed.texcoords.size() ? parsed.texcoords.get(corner[1]) : new float[2];
                }
                float[] e1 = sub(p[1], p[0]);
                float[] e2 = sub(p[2], p[0]);
                float[] faceNormal = normalize(new float[]{e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0]});
                float du1 = uv[1][0] - uv[0][0], dv1 = uv[1][1] - uv[0][1], du2 = uv[2][0] - uv[0][0], dv2 = uv[2][1] - uv[0][1];
                float det = du1 * dv2 - du2 * dv1;
                float[] tangent = det == 0f ? new float[3] : normalize(new float[]{
                        (e1[0] * dv2 - e2[0] * dv1) / det, (e1[1] * dv2 - e2[1] * dv1) / det, (e1[2] * dv2 - e2[2] * dv1) / det});
                for (int k = 0; k < 3; k++) {
                    int[] corner = corners.get(c + k);
                    float[] n = corner[2] >= 0 && corner[2] < parsed.normals.size() ? parsed.normals.get(corner[2]) : faceNormal;
                    int o = v * FLOATS_PER_VERTEX;
                    System.arraycopy(p[k], 0, out, o, 3);
                    System.arraycopy(uv[k], 0, out, o + 3, 2);
                    System.arraycopy(n, 0, out, o + 5, 3);
                    System.arraycopy(tangent, 0, out, o + 8, 3);
                    v++;
                }
            }
        }
        Memory buffer = new Memory((long) out.length * 4);
        buffer.write(0, out, 0, out.length);
        parsed.keep.add(buffer);
        abc3d_output_vertex_buffer_data_t.ByReference result = new abc3d_output_vertex_buffer_data_t.ByReference();
        result.buffer = buffer;
        result.floats_length = new size_t(vertices * FLOATS_PER_VERTEX);
        result.vertex_count = new size_t(vertices);
        result.stride = FLOATS_PER_VERTEX * 4;
        result.write();
        parsed.keep.add(result);
        data.vertex_buffer_data = result;
        data.writeField("vertex_buffer_data");

        tinyobj_attrib_t attrib = data.attrib;
        if (attrib != null && attrib.material_faces != null) {
            int offset = 0;
            int size = new material_face_slices_t().size();
            for (int i = 0; i < attrib.material_faces_length.intValue(); i++) {
                material_face_slices_t slice = new material_face_slices_t(attrib.material_faces.getPointer().share((long) i * size));
                slice.vertex_offset = new size_t(offset);
                slice.writeField("vertex_offset");
                offset += slice.vertex_count.intValue();
            }
            attrib.progress_state = 7;
            attrib.writeField("progress_state");
        }
    }

    private static float[] sub(float[] a, float[] b) {
        return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static float[] normalize(float[] a) {
        float l = (float) Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return l == 0f ? a : new float[]{a[0] / l, a[1] / l, a[2] / l};
    }

    @Override
    public void abc3d_free_obj_buffers(abc3d_obj_buffers_data_t data) {
        synchronized (results) {
            results.remove(data.getPointer());
        }
        data.attrib = null;
        data.materials = null;
        data.materials_length = new size_t(0);
        data.vertex_buffer_data = null;
    }

    @Override
    public int sizeof_material() {
        return new tinyobj_material_t().size();
    }

    @Override
    public int sizeof_material_face() {
        return new material_face_slices_t().size();
    }
}
