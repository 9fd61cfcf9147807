/*
 * Builds, combines and applies 4x4 transforms stored as flat 16-float arrays, and tests whether a
 * 2D point lies in a triangle. multiply, translate, scale, rotate and projectVector read the
 * arrays row by row (element row*4+col). transpose swaps between that layout and column-major, and
 * combine and buildOrientation use it to convert their inputs or their output. translate, scale
 * and rotate build a fresh matrix and pre-multiply it into the caller's array through multiply,
 * which reads all inputs before writing, so the output may alias an input. Most functions return
 * silently on a null argument and leave their outputs unchanged.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Composes the three matrices with combine and transforms point. It then writes x, y and z after
 * the divide by w, plus 1 as the fourth value, into screen. point and screen need at least four
 * entries, and any null argument leaves screen unchanged.
 */
fun projectPoint(point: FloatArray?, model: FloatArray?, view: FloatArray?, projection: FloatArray?, screen: FloatArray?) {
    if (point == null) return
    if (model == null) return
    if (view == null) return
    if (projection == null) return
    if (screen == null) return
    val start = System.nanoTime() / 1000
    val result = FloatArray(4)
    val mvp = FloatArray(16)
    combine(model, view, projection, mvp)
    projectVector(mvp, point, result)
    copy(screen, result, 4)
    val end = System.nanoTime() / 1000
}

/**
 * A null argument yields a fresh array whose zero defaults mean only the diagonal needs setting. A
 * given array has all 16 slots overwritten and is itself returned, so callers may use either the
 * return value or the argument.
 */
fun identity(matrix: FloatArray?): FloatArray {
    val result = matrix ?: FloatArray(16)
    if (result != matrix) {
        result[0] = 1f
        result[5] = 1f
        result[10] = 1f
        result[15] = 1f
    } else {
        result[0] = 1f; result[1] = 0f; result[2] = 0f; result[3] = 0f
        result[4] = 0f; result[5] = 1f; result[6] = 0f; result[7] = 0f
        result[8] = 0f; result[9] = 0f; result[10] = 1f; result[11] = 0f
        result[12] = 0f; result[13] = 0f; result[14] = 0f; result[15] = 1f
    }
    return result
}

// Inverse by cofactor expansion; out is left untouched when the matrix is singular.
fun invert(m: FloatArray, out: FloatArray) {
    // All 16 inputs are read into locals before any write, so out may be the same array as m.
    val m00 = m[0]
    val m01 = m[1]
    val m02 = m[2]
    val m03 = m[3]
    val m10 = m[4]
    val m11 = m[5]
    val m12 = m[6]
    val m13 = m[7]
    val m20 = m[8]
    val m21 = m[9]
    val m22 = m[10]
    val m23 = m[11]
    val m30 = m[12]
    val m31 = m[13]
    val m32 = m[14]
    val m33 = m[15]

    val i00 =
        m11 * m22 * m33 - m11 * m23 * m32 - m21 * m12 * m33 + m21 * m13 * m32 + m31 * m12 * m23 - m31 * m13 * m22
    val i01 =
        -m01 * m22 * m33 + m01 * m23 * m32 + m21 * m02 * m33 - m21 * m03 * m32 - m31 * m02 * m23 + m31 * m03 * m22
    val i02 = m01 * m12 * m33 - m01 * m13 * m32 - m11 * m02 * m33 + m11 * m03 * m32 + m31 * m02 * m13 - m31 * m03 * m12
    val i03 =
        -m01 * m12 * m23 + m01 * m13 * m22 + m11 * m02 * m23 - m11 * m03 * m22 - m21 * m02 * m13 + m21 * m03 * m12
    val i10 = -m10 * m22 * m33 + m10 * m23 * m32 + m20 * m12 * m33 - m20 * m13 * m32 - m30 * m12 * m23 + m30 * m13 * m22
    val i11 = m00 * m22 * m33 - m00 * m23 * m32 - m20 * m02 * m33 + m20 * m03 * m32 + m30 * m02 * m23 - m30 * m03 * m22
    val i12 =
        -m00 * m12 * m33 + m00 * m13 * m32 + m10 * m02 * m33 - m10 * m03 * m32 - m30 * m02 * m13 + m30 * m03 * m12
    val i13 = m00 * m12 * m23 - m00 * m13 * m22 - m10 * m02 * m23 + m10 * m03 * m22 + m20 * m02 * m13 - m20 * m03 * m12
    val i20 = m10 * m21 * m33 - m10 * m23 * m31 - m20 * m11 * m33 + m20 * m13 * m31 + m30 * m11 * m23 - m30 * m13 * m21
    val i21 =
        -m00 * m21 * m33 + m00 * m23 * m31 + m20 * m01 * m33 - m20 * m03 * m31 - m30 * m01 * m23 + m30 * m03 * m21
    val i22 = m00 * m11 * m33 - m00 * m13 * m31 - m10 * m01 * m33 + m10 * m03 * m31 + m30 * m01 * m13 - m30 * m03 * m11
    val i23 =
        -m00 * m11 * m23 + m00 * m13 * m21 + m10 * m01 * m23 - m10 * m03 * m21 - m20 * m01 * m13 + m20 * m03 * m11
    val i30 =
        -m10 * m21 * m32 + m10 * m22 * m31 + m20 * m11 * m32 - m20 * m12 * m31 - m30 * m11 * m22 + m30 * m12 * m21
    val i31 = m00 * m21 * m32 - m00 * m22 * m31 - m20 * m01 * m32 + m20 * m02 * m31 + m30 * m01 * m22 - m30 * m02 * m21
    val i32 = -m00 * m11 * m32 + m00 * m12 * m31 + m10 * m01 * m32 - m10 * m02 * m31 - m30 * m01 * m12 + m30 * m02 * m11
    val i33 = m00 * m11 * m22 - m00 * m12 * m21 - m10 * m01 * m22 + m10 * m02 * m21 + m20 * m01 * m12 - m20 * m02 * m11

    // Expands the determinant along the first row of m. i00, i10, i20 and i30 are that row's
    // cofactors, stored transposed as the adjugate's first column.
    val det = m00 * i00 + m01 * i10 + m02 * i20 + m03 * i30
    // Only an exact zero stops here; a nearly singular matrix still divides and yields very large
    // entries.
    if (det == 0f) return
    val invDet = 1f / det

    out[0] = i00 * invDet
    out[1] = i01 * invDet
    out[2] = i02 * invDet
    out[3] = i03 * invDet
    out[4] = i10 * invDet
    out[5] = i11 * invDet
    out[6] = i12 * invDet
    out[7] = i13 * invDet
    out[8] = i20 * invDet
    out[9] = i21 * invDet
    out[10] = i22 * invDet
    out[11] = i23 * invDet
    out[12] = i30 * invDet
    out[13] = i31 * invDet
    out[14] = i32 * invDet
    out[15] = i33 * invDet
}

fun buildOrientation(ratio: FloatArray?, orientation: FloatArray?, matrix: FloatArray?) {
    if (ratio == null) return
    if (orientation == null) return
    if (matrix == null) return
    val start = System.nanoTime() / 1000
    val m = FloatArray(16)
    identity(m)
    val width = ratio[2]
    val height = ratio[3]
    // Centres a width-scaled span inside 0..1. Width 0.5 gives relative 0.25, and with ratio[0] =
    // 0.1 and orientation[0] = 1, m[3] becomes 0.15.
    val relative = (0.5f - 0.5f * width)
    m[3] = (relative - ratio[0]) * orientation[0]
    m[7] = (0.5f - (height) * 0.5f - ratio[1]) * orientation[1]
    // ratio[4] holds the angle in degrees
    val angle = ratio[4] * 0.017453292519943f
    val sinA = sin(angle.toDouble()).toFloat()
    val cosA = cos(angle.toDouble()).toFloat()

    m[0] = cosA
    m[1] = -sinA
    m[4] = sinA
    m[5] = cosA
    // Folds width into the first column and height into the second, giving [[w cos, -h sin], [w
    // sin, h cos]]. With width = height = 1 and angle 0, the upper-left block is the identity.
    m[0] = width * cosA
    m[4] = width * sinA
    m[1] = -height * sinA
    m[5] = height * cosA

    // The translation sits at 3 and 7 in row order. Transposing moves it to 12 and 13, so matrix
    // receives the column-major form.
    transpose(m)
    copy(matrix, m, 16)
    val end = System.nanoTime() / 1000
}

/**
 * Multiplies m, read row by row, by the four-component point and divides by the resulting w, so
 * (2, 4, 6, 2) becomes (1, 2, 3, 1). A w of zero gives infinite or NaN values rather than an
 * exception.
 */
fun projectVector(m: FloatArray?, point: FloatArray?, pos: FloatArray) {
    if (m == null) return
    if (point == null) return
    val temp = FloatArray(16)
    temp[0] = m[0] * point[0] + m[1] * point[1] + m[2] * point[2] + m[3] * point[3]
    temp[1] = m[4] * point[0] + m[5] * point[1] + m[6] * point[2] + m[7] * point[3]
    temp[2] = m[8] * point[0] + m[9] * point[1] + m[10] * point[2] + m[11] * point[3]
    temp[3] = m[12] * point[0] + m[13] * point[1] + m[14] * point[2] + m[15] * point[3]
    temp[0] /= temp[3]
    temp[1] /= temp[3]
    temp[2] /= temp[3]
    temp[3] = 1f
    copy(pos, temp, 4)
}

/**
 * Computes rm = m1 × m2, dotting row i of m1 with column j of m2. All 32 inputs are loaded before
 * rm is written, which lets translate, scale, rotate and combine pass an input array as rm.
 */
fun multiply(m1: FloatArray?, m2: FloatArray?, rm: FloatArray?) {
    if (m1 == null) return
    if (m2 == null) return
    if (rm == null) return

    val x00 = m1[0]
    val x01 = m1[1]
    val x02 = m1[2]
    val x03 = m1[3]
    val x10 = m1[4]
    val x11 = m1[5]
    val x12 = m1[6]
    val x13 = m1[7]
    val x20 = m1[8]
    val x21 = m1[9]
    val x22 = m1[10]
    val x23 = m1[11]
    val x30 = m1[12]
    val x31 = m1[13]
    val x32 = m1[14]
    val x33 = m1[15]

    val y00 = m2[0]
    val y01 = m2[1]
    val y02 = m2[2]
    val y03 = m2[3]
    val y10 = m2[4]
    val y11 = m2[5]
    val y12 = m2[6]
    val y13 = m2[7]
    val y20 = m2[8]
    val y21 = m2[9]
    val y22 = m2[10]
    val y23 = m2[11]
    val y30 = m2[12]
    val y31 = m2[13]
    val y32 = m2[14]
    val y33 = m2[15]

    val r0 = x00 * y00 + x01 * y10 + x02 * y20 + x03 * y30
    val r1 = x00 * y01 + x01 * y11 + x02 * y21 + x03 * y31
    val r2 = x00 * y02 + x01 * y12 + x02 * y22 + x03 * y32
    val r3 = x00 * y03 + x01 * y13 + x02 * y23 + x03 * y33

    val r4 = x10 * y00 + x11 * y10 + x12 * y20 + x13 * y30
    val r5 = x10 * y01 + x11 * y11 + x12 * y21 + x13 * y31
    val r6 = x10 * y02 + x11 * y12 + x12 * y22 + x13 * y32
    val r7 = x10 * y03 + x11 * y13 + x12 * y23 + x13 * y33

    val r8 = x20 * y00 + x21 * y10 + x22 * y20 + x23 * y30
    val r9 = x20 * y01 + x21 * y11 + x22 * y21 + x23 * y31
    val r10 = x20 * y02 + x21 * y12 + x22 * y22 + x23 * y32
    val r11 = x20 * y03 + x21 * y13 + x22 * y23 + x23 * y33

    val r12 = x30 * y00 + x31 * y10 + x32 * y20 + x33 * y30
    val r13 = x30 * y01 + x31 * y11 + x32 * y21 + x33 * y31
    val r14 = x30 * y02 + x31 * y12 + x32 * y22 + x33 * y32
    val r15 = x30 * y03 + x31 * y13 + x32 * y23 + x33 * y33

    copy(rm, floatArrayOf(r0,r1,r2,r3,r4,r5,r6,r7,r8,r9,r10,r11,r12,r13,r14,r15), 16)
}

/**
 * angle is in radians, since half of it goes straight to sin and cos. The axis and half-angle form
 * a quaternion, which is turned into a rotation matrix and pre-multiplied into m.
 */
fun rotate(m: FloatArray?, ax: Float, ay: Float, az: Float, angle: Float) {
    if (m == null) return
    val r = identity(null)
    val radians = angle / 2f
    val degree = sin(radians.toDouble()).toFloat()
    val f = floatArrayOf(
        ax * degree,
        ay * degree,
        az * degree,
        cos(radians.toDouble()).toFloat()
    )
    // Normalizing keeps the quaternion at unit length, which the formulas below assume. A unit
    // axis already gives length 1; any other axis length also shifts the effective angle.
    val sqRoot = sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2] + f[3] * f[3]).toDouble()
    f[0] = (f[0] / sqRoot).toFloat()
    f[1] = (f[1] / sqRoot).toFloat()
    f[2] = (f[2] / sqRoot).toFloat()
    f[3] = (f[3] / sqRoot).toFloat()

    val xx = f[0] * f[0]
    val xy = f[0] * f[1]
    val xz = f[0] * f[2]
    val xw = f[0] * f[3]
    val yy = f[1] * f[1]
    val yz = f[1] * f[2]
    val yw = f[1] * f[3]
    val zz = f[2] * f[2]
    val zw = f[2] * f[3]

    // Only the upper-left 3x3 block is filled, and row and column 3 keep identity values. For axis
    // (0, 0, 1) and angle π/2, z = w ≈ 0.707, so r[0] = 0, r[1] = -1, r[4] = 1 and r[5] = 0,
    // turning the x axis onto y.
    r[0] = 1 - 2 * (yy + zz)
    r[1] = 2 * (xy - zw)
    r[2] = 2 * (xz + yw)
    r[4] = 2 * (xy + zw)
    r[5] = 1 - 2 * (xx + zz)
    r[6] = 2 * (yz - xw)
    r[8] = 2 * (xz - yw)
    r[9] = 2 * (yz + xw)
    r[10] = 1 - 2 * (xx + yy)
    // m becomes r × m, so the rotation acts after whatever m already holds when vectors multiply
    // on the right.
    multiply(r, m, m)
}

/**
 * Returns 2 when m is null, and 0 after pre-multiplying a diagonal scale matrix into m.
 */
fun scale(m: FloatArray?, sx: Float, sy: Float, sz: Float): Int {
    if (m == null) return 2
    val scaleMatrix = identity(null)
    scaleMatrix[0] = sx
    scaleMatrix[5] = sy
    scaleMatrix[10] = sz
    multiply(scaleMatrix, m, m)
    return 0
}

/**
 * Places the offset in the last column of rows 0–2 and pre-multiplies. Applied to an identity m,
 * the result holds x, y and z at 3, 7 and 11.
 */
fun translate(m: FloatArray?, x: Float, y: Float, z: Float) {
    if (m == null) return
    val t = identity(null)
    t[3] = x
    t[7] = y
    t[11] = z
    multiply(t, m, m)
}

/**
 * Swaps in place the six pairs mirrored across the diagonal. The diagonal stays put, and two calls
 * restore the original.
 */
fun transpose(m: FloatArray?) {
    if (m == null) return
    var temp = m[1]
    m[1] = m[4]
    m[4] = temp
    temp = m[2]
    m[2] = m[8]
    m[8] = temp
    temp = m[3]
    m[3] = m[12]
    m[12] = temp

    temp = m[6]
    m[6] = m[9]
    m[9] = temp
    temp = m[7]
    m[7] = m[13]
    m[13] = temp
    temp = m[11]
    m[11] = m[14]
    m[14] = temp
}

/**
 * Transposes copies of m1, m2 and m3, leaving the inputs unchanged, and multiplies them in
 * argument order, so rm = m1ᵀ · m2ᵀ · m3ᵀ.
 */
fun combine(m1: FloatArray?, m2: FloatArray?, m3: FloatArray?, rm: FloatArray?) {
    if (m1 == null) return
    if (m2 == null) return
    if (m3 == null) return
    if (rm == null) return
    val result = FloatArray(16)
    val k1 = FloatArray(16)
    val k2 = FloatArray(16)
    val k3 = FloatArray(16)
    copy(k1, m1, 16)
    transpose(k1)
    copy(k2, m2, 16)
    transpose(k2)
    copy(k3, m3, 16)
    transpose(k3)
    multiply(k1, k2, result)
    // Passing result as both input and output works because multiply reads everything first.
    multiply(result, k3, result)
    copy(rm, result, 16)
}

/**
 * Both arrays must hold at least length values, or indexing throws.
 */
fun copy(to: FloatArray, from: FloatArray, length: Int) {
    for (i in 0 until length) to[i] = from[i]
}

// v holds a triangle (x1, y1, x2, y2, x3, y3) followed by a point (px, py); returns 1 if the point lies inside.
fun isInside(v: FloatArray?): Int {
    // A null array counts as outside.
    return if (v == null) 0 else {
        val x1 = v[0]
        val x2 = v[2]
        val x3 = v[4]
        val y1 = v[1]
        val y2 = v[3]
        val y3 = v[5]
        val px = v[6]
        val py = v[7]
        val pDx = px - x3
        val pDy = py - y3
        val dy23: Float = y2 - y3
        val dx32: Float = x3 - x2
        val dy31: Float = y3 - y1
        val dx13: Float = x1 - x3
        // area is twice the signed triangle area, and its sign depends on winding. lower and upper
        // confine each weight to the range between 0 and area, so either winding works. A
        // degenerate triangle has area 0 and accepts only points whose weights are all 0.
        val area: Float = dy23 * dx13 - dx32 * dy31
        val lower: Float = min(area, 0.0f)
        val upper: Float = max(area, 0.0f)
        // weightA and weightB are the barycentric weights of vertices 1 and 2 scaled by area, and
        // weightC follows because all three sum to area. For triangle (0,0), (1,0), (0,1) and
        // point (0.25, 0.25), area is 1 and the weights are 0.5, 0.25 and 0.25, all within [0, 1],
        // so the function returns 1. Points on an edge also pass, since the bounds are inclusive.
        val weightA: Float = dy23 * pDx + dx32 * pDy
        if (weightA < lower || weightA > upper) return 0
        val weightB: Float = dy31 * pDx + dx13 * pDy
        if (weightB < lower || weightB > upper) return 0
        val weightC: Float = area - weightA - weightB
        if (weightC < lower || weightC > upper) return 0
        1
    }
}
