/*
 * Holds int resource identifiers in nested holder classes, one per resource type, and a styleable
 * class that pairs int arrays of attribute identifiers with index fields into those arrays. None
 * of the types have behavior: callers read the public static fields directly, and each private
 * constructor stops instantiation, so the outer class and the nested classes serve only as
 * namespaces. The identifiers in attr through style each occupy a numeric block of their own, so
 * values from two of those classes never coincide. Since no field is final, a write to any field
 * or array element is seen by every reader in the process.
 */
package androidx.core;

/**
 * Generated resource identifiers used by this library, grouped by resource type.
 */
public final class a
{
    /**
     * Private and never called here, so the class cannot be instantiated from outside; every
     * nested class repeats this pattern.
     */
    private a()
    {
    }

    /**
     * Its values are the ones copied into the styleable arrays: for example attr.p and attr.q, in
     * that order, make up array a, and attr.c through attr.j make up array j.
     */
    public static final class attr
    {
        private attr()
        {
        }

        /**
         * These fields are not final, so they are not compile-time constants and cannot be used as
         * switch case labels. Several of these values reappear inside the arrays of class styleable, so
         * changing one here does not update those copies.
         */
        public static int a = 2130903083;
        public static int b = 2130903258;
        public static int c = 2130903260;
        public static int d = 2130903261;
        public static int e = 2130903262;
        public static int f = 2130903263;
        public static int g = 2130903264;
        public static int h = 2130903265;
        public static int i = 2130903266;
        public static int j = 2130903267;
        public static int k = 2130903268;
        public static int l = 2130903269;
        public static int m = 2130903270;
        public static int n = 2130903308;
        public static int o = 2130903428;
        public static int p = 2130903467;
        public static int q = 2130903493;
        public static int r = 2130903594;
    }

    public static final class color
    {
        private color()
        {
        }

        /**
         * Values rise in field order but are not contiguous, such as 2131034140 for b then
         * 2131034153 for c, so one identifier cannot be derived from another by adding an offset.
         */
        public static int a = 2131034139;
        public static int b = 2131034140;
        public static int c = 2131034153;
        public static int d = 2131034154;
        public static int e = 2131034193;
        public static int f = 2131034194;
    }

    /**
     * a to g run consecutively from 2131099731 to 2131099737, and h to v run consecutively from
     * 2131099747 to 2131099761, with a gap of ten between g and h.
     */
    public static final class dimen
    {
        private dimen()
        {
        }

        public static int a = 2131099731;
        public static int b = 2131099732;
        public static int c = 2131099733;
        public static int d = 2131099734;
        public static int e = 2131099735;
        public static int f = 2131099736;
        public static int g = 2131099737;
        public static int h = 2131099747;
        public static int i = 2131099748;
        public static int j = 2131099749;
        public static int k = 2131099750;
        public static int l = 2131099751;
        public static int m = 2131099752;
        public static int n = 2131099753;
        public static int o = 2131099754;
        public static int p = 2131099755;
        public static int q = 2131099756;
        public static int r = 2131099757;
        public static int s = 2131099758;
        public static int t = 2131099759;
        public static int u = 2131099760;
        public static int v = 2131099761;
    }

    /**
     * a to f run consecutively from 2131165292 to 2131165297, then g to s run consecutively from
     * 2131165311 to 2131165323.
     */
    public static final class drawable
    {
        private drawable()
        {
        }

        public static int a = 2131165292;
        public static int b = 2131165293;
        public static int c = 2131165294;
        public static int d = 2131165295;
        public static int e = 2131165296;
        public static int f = 2131165297;
        public static int g = 2131165311;
        public static int h = 2131165312;
        public static int i = 2131165313;
        public static int j = 2131165314;
        public static int k = 2131165315;
        public static int l = 2131165316;
        public static int m = 2131165317;
        public static int n = 2131165318;
        public static int o = 2131165319;
        public static int p = 2131165320;
        public static int q = 2131165321;
        public static int r = 2131165322;
        public static int s = 2131165323;
    }

    /**
     * Lower-case a to z and then A to G take consecutive values 2131230734 to 2131230766, so id.A
     * is id.z plus one; the later fields, H to Z then a0 to v0, still rise in that order but leave
     * gaps.
     */
    public static final class id
    {
        private id()
        {
        }

        public static int A = 2131230760;
        public static int B = 2131230761;
        public static int C = 2131230762;
        public static int D = 2131230763;
        public static int E = 2131230764;
        public static int F = 2131230765;
        public static int G = 2131230766;
        public static int H = 2131230777;
        public static int I = 2131230779;
        public static int J = 2131230780;
        public static int K = 2131230786;
        public static int L = 2131230787;
        public static int M = 2131230801;
        public static int N = 2131230813;
        public static int O = 2131230861;
        public static int P = 2131230880;
        public static int Q = 2131230905;
        public static int R = 2131230910;
        public static int S = 2131230919;
        public static int T = 2131230925;
        public static int U = 2131230926;
        public static int V = 2131230942;
        public static int W = 2131230944;
        public static int X = 2131230951;
        public static int Y = 2131230952;
        public static int Z = 2131231002;
        public static int a = 2131230734;
        public static int a0 = 2131231004;
        public static int b = 2131230735;
        public static int b0 = 2131231005;
        public static int c = 2131230736;
        public static int c0 = 2131231006;
        public static int d = 2131230737;
        public static int d0 = 2131231066;
        public static int e = 2131230738;
        public static int e0 = 2131231067;
        public static int f = 2131230739;
        public static int f0 = 2131231139;
        public static int g = 2131230740;
        public static int g0 = 2131231140;
        public static int h = 2131230741;
        public static int h0 = 2131231141;
        public static int i = 2131230742;
        public static int i0 = 2131231142;
        public static int j = 2131230743;
        public static int j0 = 2131231143;
        public static int k = 2131230744;
        public static int k0 = 2131231144;
        public static int l = 2131230745;
        public static int l0 = 2131231145;
        public static int m = 2131230746;
        public static int m0 = 2131231146;
        public static int n = 2131230747;
        public static int n0 = 2131231147;
        public static int o = 2131230748;
        public static int o0 = 2131231148;
        public static int p = 2131230749;
        public static int p0 = 2131231149;
        public static int q = 2131230750;
        public static int q0 = 2131231150;
        public static int r = 2131230751;
        public static int r0 = 2131231151;
        public static int s = 2131230752;
        public static int s0 = 2131231152;
        public static int t = 2131230753;
        public static int t0 = 2131231153;
        public static int u = 2131230754;
        public static int u0 = 2131231205;
        public static int v = 2131230755;
        public static int v0 = 2131231206;
        public static int w = 2131230756;
        public static int x = 2131230757;
        public static int y = 2131230758;
        public static int z = 2131230759;
    }

    /**
     * A single identifier, 2131296261, in a block of its own between the id and layout values.
     */
    public static final class integer
    {
        private integer()
        {
        }

        public static int a = 2131296261;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static int a = 2131427357;
        public static int b = 2131427363;
        public static int c = 2131427364;
        public static int d = 2131427371;
        public static int e = 2131427372;
        public static int f = 2131427373;
        public static int g = 2131427374;
        public static int h = 2131427375;
        public static int i = 2131427376;
    }

    /**
     * a to g run consecutively from 2131623987 to 2131623993, while h stands apart at 2131624212.
     */
    public static final class string
    {
        private string()
        {
        }

        public static int a = 2131623987;
        public static int b = 2131623988;
        public static int c = 2131623989;
        public static int d = 2131623990;
        public static int e = 2131623991;
        public static int f = 2131623992;
        public static int g = 2131623993;
        public static int h = 2131624212;
    }

    /**
     * a to e are consecutive from 2131689708 to 2131689712, and f and g form a separate
     * consecutive pair at 2131689820 and 2131689821.
     */
    public static final class style
    {
        private style()
        {
        }

        public static int a = 2131689708;
        public static int b = 2131689709;
        public static int c = 2131689710;
        public static int d = 2131689711;
        public static int e = 2131689712;
        public static int f = 2131689820;
        public static int g = 2131689821;
    }

    /**
     * Each int array here has a run of int fields that index it: the run starts at 0, rises by
     * one, and has exactly as many fields as the array has entries, so each index is in range for
     * its own array. Nothing ties an index to its array except the values, so pairing an index
     * with the wrong array still compiles and returns an unrelated entry or throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final class styleable
    {
        private styleable()
        {
        }

        public static int A = 7;
        public static int B = 8;
        public static int C = 9;
        /**
         * E defaults to 0 and F through P are 1 to 11, the twelve positions of array D; for
         * example D[P] is 16844051 and D[E] is 16843165.
         */
        public static int E;
        public static int F = 1;
        public static int G = 2;
        public static int H = 3;
        public static int I = 4;
        public static int J = 5;
        public static int K = 6;
        public static int L = 7;
        public static int M = 8;
        public static int N = 9;
        public static int O = 10;
        public static int P = 11;
        /**
         * R defaults to 0 and S is 1, the two positions of array Q; for example Q[S] is 16844052.
         */
        public static int R;
        public static int S = 1;
        /**
         * b defaults to 0 and c is 1, the positions of the two entries of array a. For example,
         * a[c] is 2130903493, the same value as attr.q.
         */
        public static int b;
        public static int c = 1;
        /**
         * e through i are positions 0 to 4 in array d. For example, d[h] is 2130903083, the value
         * of attr.a.
         */
        public static int e;
        public static int f = 1;
        public static int g = 2;
        public static int h = 3;
        public static int i = 4;
        /**
         * k through r are positions 0 to 7 in array j. For example, j[k] is 2130903260 (attr.c) and
         * j[r] is 2130903267 (attr.j).
         */
        public static int k;
        public static int l = 1;
        public static int m = 2;
        public static int n = 3;
        public static int o = 4;
        public static int p = 5;
        public static int q = 6;
        public static int r = 7;
        /**
         * t through z, then A to C, are positions 0 to 9 in array s. For example, s[C] is
         * 2130903594, the value of attr.r.
         */
        public static int t;
        public static int u = 1;
        public static int v = 2;
        public static int w = 3;
        public static int x = 4;
        public static int y = 5;
        public static int z = 6;
        /**
         * a[b] is 2130903467, the value of attr.p; an element write here changes what every reader
         * of this shared array sees.
         */
        public static int[] a = {2130903467, 2130903493};
        /**
         * The first three entries lie in a lower numeric range than the other identifiers in this
         * file. The last two repeat attr.a and attr.n, and attr.a is read through index h.
         */
        public static int[] d = {16843173, 16843551, 16844359, 2130903083, 2130903308};
        /**
         * This array is exactly attr.c through attr.j in order, so its indices k..r follow that
         * field order.
         */
        public static int[] j = {2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266,
                2130903267};
        /**
         * The first five entries lie in the same lower range as those in d. The rest repeat attr.b,
         * attr.k, attr.l, attr.m and attr.r.
         */
        public static int[] s = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903258, 2130903268, 2130903269,
                2130903270, 2130903594};
        /**
         * Unlike a, d, j and s, no entry here repeats a field of class attr; every value lies in
         * the same lower range as the first entries of d and s.
         */
        public static int[] D = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
                16844048, 16844049, 16844050, 16844051};
        /**
         * Its first entry, 16843173, equals d[e], so the two arrays hold the same identifier in
         * separate array objects.
         */
        public static int[] Q = {16843173, 16844052};
    }
}
