// Stand-in for abc3d, the app's native OBJ/MTL parser (a tinyobjloader build bound through JNA;
// the real binding is Native.load("abc3d", abc3d.class), a library that can't be had here).
// INSTANCE is Abc3dParser, a JVM parser that reads the OBJ and its MTL files for real and fills
// the same native structures (JNA memory) the app reads.
package ru.talvomex.mmrs.cameraeasyar2.material;

import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Declares a JNA Library interface: four calls that take an abc3d_obj_buffers_data_t (with a path,
 * a progress callback pointer or a size_t count), two size queries, and Structure classes whose
 * FieldOrder sets the memory layout, each with a ByReference variant for pointer fields. The
 * Pointer constructors call read(), so their fields are filled from memory that already exists. In
 * this stub INSTANCE is a directly constructed Abc3dParser rather than a library loaded through
 * Native.
 */
public interface abc3d extends Library {
    abc3d INSTANCE = new Abc3dParser();
    /** The parser's log, flushed to logcat by print. */
    Abc3dParser.NativeLog log = new Abc3dParser.NativeLog();

    void abc3d_parse_obj_file(String path, abc3d_obj_buffers_data_t.ByReference data);

    void abc3d_construct_output_vertex_buffer(abc3d_obj_buffers_data_t.ByReference data, Pointer progressCallback);

    void abc3d_free_obj_buffers(abc3d_obj_buffers_data_t data);

    void callocMaterialToResult(size_t count, abc3d_obj_buffers_data_t.ByReference data);

    int sizeof_material();

    int sizeof_material_face();

    class size_t extends IntegerType {
        public size_t() { this(0); }
        public size_t(int value) { super(Native.SIZE_T_SIZE, value, true); }
    }

    @Structure.FieldOrder({"name", "ambient", "diffuse", "specular", "ni", "ns", "dissolve", "illum",
            "ambient_texname", "diffuse_texname", "specular_texname", "specular_highlight_texname",
            "bump_texname", "norm_texname", "displacement_texname", "alpha_texname"})
    class tinyobj_material_t extends Structure {
        public String name;
        public float[] ambient = new float[3];
        public float[] diffuse = new float[3];
        public float[] specular = new float[3];
        public float ni = 1f;
        public float ns = 1f;
        public float dissolve = 1f;
        public int illum;
        public String ambient_texname;
        public String diffuse_texname;
        public String specular_texname;
        public String specular_highlight_texname;
        public String bump_texname;
        public String norm_texname;
        public String displacement_texname;
        public String alpha_texname;

        public tinyobj_material_t() { }
        public tinyobj_material_t(Pointer p) { super(p); read(); }

        public static class ByReference extends tinyobj_material_t implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer p) { super(p); }
        }
    }

    /** The run of output vertices (triangles) drawn with one material. */
    @Structure.FieldOrder({"material_name", "vertex_offset", "vertex_count"})
    class material_face_slices_t extends Structure {
        public String material_name;
        public size_t vertex_offset = new size_t();
        public size_t vertex_count = new size_t();

        public material_face_slices_t() { }
        public material_face_slices_t(Pointer p) { super(p); read(); }

        public static class ByReference extends material_face_slices_t implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer p) { super(p); }
        }
    }

    @Structure.FieldOrder({"num_vertices", "num_texcoords", "num_normals", "num_faces", "bounds",
            "material_faces", "material_faces_length", "vt_overflow", "is_canceled", "progress", "progress_state"})
    class tinyobj_attrib_t extends Structure {
        public int num_vertices;
        public int num_texcoords;
        public int num_normals;
        public int num_faces;
        /** min x, y, z then max x, y, z of the vertex positions. */
        public Pointer bounds;
        public material_face_slices_t.ByReference material_faces;
        public size_t material_faces_length = new size_t();
        /** Nonzero when a texture coordinate lies outside 0..1. */
        public int vt_overflow;
        public int is_canceled;
        public float progress;
        public int progress_state;

        public tinyobj_attrib_t() { }
        public tinyobj_attrib_t(Pointer p) { super(p); read(); }

        public static class ByReference extends tinyobj_attrib_t implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer p) { super(p); }
        }
    }

    /** Interleaved triangles: position 3, texcoord 2, normal 3, tangent 3 floats per vertex. */
    @Structure.FieldOrder({"buffer", "floats_length", "vertex_count", "stride"})
    class abc3d_output_vertex_buffer_data_t extends Structure {
        public Pointer buffer;
        public size_t floats_length = new size_t();
        public size_t vertex_count = new size_t();
        /** Bytes per vertex. */
        public int stride;

        public abc3d_output_vertex_buffer_data_t() { }
        public abc3d_output_vertex_buffer_data_t(Pointer p) { super(p); read(); }

        public static class ByReference extends abc3d_output_vertex_buffer_data_t implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer p) { super(p); }
        }
    }

    @Structure.FieldOrder({"attrib", "materials", "materials_length", "vertex_buffer_data"})
    class abc3d_obj_buffers_data_t extends Structure {
        public tinyobj_attrib_t.ByReference attrib;
        public tinyobj_material_t.ByReference materials;
        public size_t materials_length = new size_t();
        public abc3d_output_vertex_buffer_data_t.ByReference vertex_buffer_data;

        public abc3d_obj_buffers_data_t() { }
        public abc3d_obj_buffers_data_t(Pointer p) { super(p); read(); }

        public static class ByReference extends abc3d_obj_buffers_data_t implements Structure.ByReference {
            public ByReference() { }
            public ByReference(Pointer p) { super(p); }
        }
    }
}
