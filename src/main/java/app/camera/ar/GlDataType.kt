/*
 * Assigns each sampler slot and uniform value kind a fixed int code: samplers use 0 to 10, and the
 * other kinds run consecutively from 33 to 52. SubshaderData maps material-property uniforms to
 * these kinds.
 */
package app.camera.ar

enum class GlDataType(val value: Int) {
    SAMPLER_2D_A0(0),
    SAMPLER_2D_A1(1),
    SAMPLER_2D_A2(2),
    SAMPLER_2D_A3(3),
    SAMPLER_2D_A4(4),
    SAMPLER_2D_A5(5),
    SAMPLER_2D_A6(6),

    SAMPLER_2D_A7(7),
    SAMPLER_2D_A8(8),

    SAMPLER_2D_A9(9),
    SAMPLER_2D_A10(10),

    FLOAT_11(33),
    FLOAT_12(34),
    FLOAT_13(35),
    FLOAT_14(36),

    FLOAT_22(37),
    FLOAT_33(38),
    FLOAT_44(39),

    INT_11(40),
    INT_12(41),
    INT_13(42),
    INT_14(43),

    UINT_11(44),
    UINT_12(45),
    UINT_13(46),
    UINT_14(47),

    BOOL_11(48),
    BOOL_12(49),
    BOOL_13(50),
    BOOL_14(51),

    DOUBLE_11(52),
}
