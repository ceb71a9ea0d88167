/*
 * Computes inverse sine and cosine by reducing both to an arctangent, which is found by range
 * reduction and a short rational formula.
 */
package unnamed;

/**
 * 数学工具类 反三角函数计算
 */
public final class ArcMath {

    private static final double PI = Math.PI;

    /**
     * 反余弦函数
     * @param x 角度的余弦值
     * @return 角度值（弧度）
     */
    public static double arccos(double x) {
        // Uses arccos(x) = π/2 − arcsin(x); for 0.5 this gives 1.5708 − 0.5236 = 1.0472.
        double result = arcsin(x);
        if (result != Double.NaN) {
            result = 0.5 * PI - result;
        }
        return result;
    }

    /**
     * 反正弦函数
     * @param x 角度的正弦值
     * @return 角度值（弧度）
     */
    public static double arcsin(double x) {
        if (x < (-1.0) || x > 1.0) {
            return Double.NaN;
        }
        if (x == -1.0) {
            return -0.5 * PI;
        }
        if (x == 1.0) {
            return 0.5 * PI;
        }
        // ±1 are answered above because 1 − x² would be zero; 0.5 becomes arctan(0.5 / 0.866) =
        // arctan(0.577) = π/6.
        return arctan(x / Math.sqrt(1.0 - x * x));
    }

    private static double arctan(double x) {
        boolean complemented = false;
        boolean negated = false;
        int steps = 0;
        if (x < 0.0) {
            x = -x;
            negated = true;
        }
        if (x > 1.0) {
            x = 1.0 / x;
            complemented = true;
        }
        double SQRT3 = 1.7320508075688772;
        double PI_OVER_6 = 0.5235987755982988;
        // 每次减去 π/6，直到参数足够小
        while (x > 0.2617993877991494) {
            // Each pass turns x into tan(atan(x) − π/6); for 0.5 one pass gives (0.866 − 1) /
            // 2.232 = −0.060, and adding 0.5236 back later yields 0.4636.
            x = ((SQRT3 * x - 1.0) * (1.0 / (x + SQRT3)));
            steps++;
        }
        double a = 0.55913709;
        double b = 1.4087812;
        double c = 0.60310579;
        double d = 0.05160454;
        double x2 = x * x;
        double result = ((a / (x2 + b)) + c) - (d * x2);
        result *= x;
        while (steps > 0) {
            result += PI_OVER_6;
            steps--;
        }
        if (complemented) {
            result = 0.5 * PI - result;
        }
        if (negated) {
            result = -result;
        }
        return result;
    }

}
