/*
 * Evaluates spreadsheet formula functions: Bessel-type functions with the order truncated to an
 * integer, the error function and its complement, and arithmetic on complex numbers written as
 * text such as 3+4i. The no-argument constructor builds twenty-four instances, each tagged with a
 * kind code that evaluateAt switches on. Complex arguments pass through resolveArguments and
 * parseComplex into a three-cell row of real part, imaginary part and suffix form. They are
 * changed in place and go back to text through storeComplex. The Bessel paths keep work arrays and
 * four scratch values on the FormulaEvaluator, so allocBuffers must run first and besselJYFourPart
 * must run just before its scratch values are read.
 */
package formula2;

import com.mirafen.util.CellContext;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CharScanner;
import com.mirafen.util.ThreadContext;

public class FunctionRegistryB extends FormulaFunction
{
	/**
	 * Selects the branch of evaluateAt. The no-argument constructor gives the values 0 to 23; any
	 * other value reaches the default branch and does nothing.
	 */
	byte kind;

	/**
	 * Read only by besselDebyeSwitch, which indexes it up to 7 when building the sumU terms.
	 */
	static final double[] aiPrimeTermCoefs = {1.0, 0.10416666666666666, 0.08355034722222222, 0.1282265745563272, 0.2918490264641405,
			0.8816272674437577, 3.3214082818627677, 14.995762986862553, 78.92301301158652, 474.4515388682643,
			3207.490090890662};
	/**
	 * Read only by besselDebyeSwitch, which indexes it up to 6 when building the sumT terms.
	 */
	static final double[] aiTermCoefs = {1.0, -0.14583333333333334, -0.09874131944444445, -0.14331205391589508,
			-0.3172272026784136, -0.9424291479571203, -3.5112030408263544, -15.727263620368047, -82.28143909718594,
			-492.3553705236707, -3316.218568547973};
	static final double[] chebyshevCoefsA = {-4.41534164647934e-18, 3.3307945188222384e-17, -2.4312798465479544e-16,
			1.715391285555133e-15, -1.1685332877993451e-14, 7.676185498604937e-14, -4.85644678311193e-13,
			2.95505266312964e-12, -1.7268262914415555e-11, 9.675809035373236e-11, -5.189795601635264e-10,
			2.659823724682386e-09, -1.3000250099862479e-08, 6.046995022541919e-08, -2.670793853940612e-07,
			1.1173875391201037e-06, -4.4167383584587505e-06, 1.6448448070728896e-05, -5.754195010082104e-05,
			0.00018850288509584168, -0.0005763755745385825, 0.001639475616941336, -0.004324309995050576,
			0.010546460394594998, -0.02373741480589947, 0.049305284239670705, -0.09490109704804765, 0.17162090152220877,
			-0.3046826723431984, 0.6767952744094761};
	static final double[] chebyshevCoefsB = {-7.233180487874755e-18, -4.830504485944182e-18, 4.46562142029676e-17,
			3.461222867697462e-17, -2.8276239805165836e-16, -3.4254856196772195e-16, 1.7725601330565265e-15,
			3.811680669352623e-15, -9.554846698828307e-15, -4.150569347287223e-14, 1.54008621752141e-14,
			3.8527783827421426e-13, 7.180124451383667e-13, -1.7941785315068064e-12, -1.3215811840447713e-11,
			-3.1499165279632416e-11, 1.1889147107846439e-11, 4.94060238822497e-10, 3.396232025708387e-09,
			2.266668990498178e-08, 2.0489185894690636e-07, 2.891370520834757e-06, 6.889758346916825e-05,
			0.003369116478255694, 0.8044904110141089};
	static final double[] chebyshevCoefsC = {2.7779141127610468e-18, -2.1114212143581666e-17, 1.5536319577362005e-16,
			-1.1055969477353864e-15, 7.600684294735408e-15, -5.0421855047279124e-14, 3.223793365945575e-13,
			-1.983974397764944e-12, 1.1736186298890901e-11, -6.663489723502028e-11, 3.625590281552117e-10,
			-1.8872497517228294e-09, 9.381537386495773e-09, -4.445059128796329e-08, 2.003294753552135e-07,
			-8.568720264695455e-07, 3.4702513081376793e-06, -1.3273163656039441e-05, 4.781565107550055e-05,
			-0.00016176081582589677, 0.0005122859561685758, -0.0015135724506312534, 0.004156422944312888,
			-0.010564084894626197, 0.024726449030626516, -0.05294598120809499, 0.1026436586898471, -0.1764165183578341,
			0.25258718644363365};
	static final double[] chebyshevCoefsD = {7.517296310842105e-18, 4.4143483230717084e-18, -4.6503053684893586e-17,
			-3.2095259219934244e-17, 2.9626289976459506e-16, 3.308202310920928e-16, -1.880354775510783e-15,
			-3.814403072437008e-15, 1.0420276984128804e-14, 4.272440016711952e-14, -2.1015418427726643e-14,
			-4.0835511110921974e-13, -7.19855177624591e-13, 2.0356285441470896e-12, 1.4125807436613784e-11,
			3.2526035830154884e-11, -1.8974958123505416e-11, -5.589743462196584e-10, -3.835380385964237e-09,
			-2.6314688468895193e-08, -2.512236237870209e-07, -3.882564808877691e-06, -0.00011058893876262373,
			-0.009761097491361469, 0.77857623501828};

	// Registers the functions handled by this class
	FunctionRegistryB()
	{
		// Each line builds an instance whose byte is its evaluateAt case and whose last two
		// numbers bound the argument count. BesselI through BesselY take exactly two arguments,
		// while Complex and Erf accept an optional extra one.
		new FunctionRegistryB((byte)0,"BesselI",2,2).flags = 4128;
		new FunctionRegistryB((byte)1,"BesselJ",2,2).flags = 4128;
		new FunctionRegistryB((byte)2,"BesselK",2,2).flags = 4128;
		new FunctionRegistryB((byte)3,"BesselY",2,2).flags = 4128;
		new FunctionRegistryB((byte)4,"Complex",2,3).flags = 4128;
		new FunctionRegistryB((byte)5,"Erf",1,2).flags = 4128;
		new FunctionRegistryB((byte)6,"Erfc",1,1).flags = 4128;
		new FunctionRegistryB((byte)7,"Imabs",1,1).flags = 4128;
		new FunctionRegistryB((byte)8,"Imaginary",1,1).flags = 4128;
		new FunctionRegistryB((byte)9,"Imargument",1,1).flags = 4128;
		new FunctionRegistryB((byte)10,"Imconjugate",1,1).flags = 4128;
		new FunctionRegistryB((byte)11,"Imcos",1,1).flags = 4128;
		new FunctionRegistryB((byte)12,"Imdiv",2,2).flags = 4128;
		new FunctionRegistryB((byte)13,"Imexp",1,1).flags = 4128;
		new FunctionRegistryB((byte)14,"Imln",1,1).flags = 4128;
		new FunctionRegistryB((byte)15,"Imlog10",1,1).flags = 4128;
		new FunctionRegistryB((byte)16,"Imlog2",1,1).flags = 4128;
		new FunctionRegistryB((byte)17,"Impower",2,2).flags = 4128;
		// Improduct and Imsum accept 1 to 29 arguments and call setAllValueArgs before their flags
		// are set. Their evaluation goes to accumulator objects instead of resolveArguments.
		FunctionRegistryB product = new FunctionRegistryB((byte)18,"Improduct",1,29);
		product.setAllValueArgs();
		product.flags = 4128;
		new FunctionRegistryB((byte)19,"Imreal",1,1).flags = 4128;
		new FunctionRegistryB((byte)20,"Imsin",1,1).flags = 4128;
		new FunctionRegistryB((byte)21,"Imsqrt",1,1).flags = 4128;
		new FunctionRegistryB((byte)22,"Imsub",2,2).flags = 4128;
		FunctionRegistryB sum = new FunctionRegistryB((byte)23,"Imsum",1,29);
		sum.setAllValueArgs();
		sum.flags = 4128;
	}

	public FunctionRegistryB(byte kind, String name, int minArgs, int maxArgs)
	{
		// The name and argument bounds are passed on with the fixed values true and 255. kind
		// alone decides which evaluateAt branch runs.
		super(name, true, 255, minArgs, maxArgs);
		this.kind = kind;
	}

	/**
	 * Computes four related values for x and leaves them in ev.scratchT, scratchU, scratchV and
	 * scratchW instead of returning them. The result is -1 only when x exceeds 103.892; there the
	 * first two values are set to 0 and the last two to the largest double. Otherwise it is 0.
	 * Three regions are used: for x below -2.09 an oscillating form in z = 2|x|^(3/2)/3, from 2.09
	 * up an exponential form in 1/z, and power series in x³ near zero. Both callers in this class
	 * ignore the result and read only scratchT and scratchU.
	 */
	private final int besselJYFourPart(FormulaEvaluator ev, double x)
	{
		int out = 0;
		if( x>103.89200000000001 )
		{
			ev.scratchT = 0;
			ev.scratchU = 0;
			ev.scratchV = 1.7976931348623155E308;
			ev.scratchW = 1.7976931348623155E308;
			return -1;
		}
		if( x<-2.09 )
		{
			// All four scratch values come from this branch, which returns before the power series
			// run.
			out = 15;
			double t = Math.sqrt(-x);
			double z = -2.*x*t/3.;
			t = Math.sqrt(t);
			double k = 0.5641895835477563/t;
			double w = 1/z;
			double zz = w*w;
			double p0 = 1.0 + zz * ((((((((-0.1316963234183318 * zz - 0.6264565444319123) * zz - 0.6931580360369336)
					* zz - 0.2797799815451191) * zz - 0.04919001326095003) * zz - 0.004062659235948854) * zz
					- 0.0001592764962392621) * zz - 2.7764910815523296e-06) * zz - 1.6778769848911465e-08) / (((((((((zz
					+ 13.356042070655324) * zz + 32.682503279522464) * zz + 26.736704094149953) * zz + 9.187074029072596)
					* zz + 1.475291467716664) * zz + 0.11568717379518806) * zz + 0.004402916416152112) * zz
					+ 7.547203482874144e-05) * zz + 4.518500929705804e-07);
			double q0 = w * ((((((((((0.01973399320916857 * zz + 0.39110302961568827) * zz + 1.065798975995956) * zz
					+ 0.9391692298166503) * zz + 0.3514656561055477) * zz + 0.06338889196289255) * zz
					+ 0.005858041130483885) * zz + 0.00028285160083673706) * zz + 6.9879366999726105e-06) * zz
					+ 8.117892395543892e-08) * zz + 3.415517847659236e-10) / ((((((((((zz + 9.30892908077442) * zz
					+ 19.835292871831214) * zz + 15.564662893286462) * zz + 5.476860694229755) * zz + 0.954293611618962)
					* zz + 0.08645808263523923) * zz + 0.004126565238242226) * zz + 0.00010125908511650914) * zz
					+ 1.1716673321441352e-06) * zz + 4.918345700629299e-09);
			double theta = z+0.7853981633974483;
			double sin = Math.sin(theta);
			double cos = Math.cos(theta);
			// T and V use the first rational pair. The same sin and cos of the shifted z serve U
			// and W, with a second pair and a k rebuilt to scale by |x|^(1/4) instead of
			// |x|^(-1/4).
			ev.scratchT = k*(sin*p0-cos*q0);
			ev.scratchV = k*(cos*p0+sin*q0);
			p0 = 1.0 + zz * ((((((((0.1853656240225356 * zz + 0.8867121880525841) * zz + 0.9873919817473986) * zz
					+ 0.4012410823180037) * zz + 0.07103049262896312) * zz + 0.005906186579956618) * zz
					+ 0.00023305140940177682) * zz + 4.087187782890355e-06) * zz + 2.483799329004425e-08) / (((((((((zz
					+ 14.734585468750254) * zz + 37.54239334354896) * zz + 31.465775120304638) * zz + 10.996912520729879)
					* zz + 1.7888505476699943) * zz + 0.14173327575366265) * zz + 0.00544066067017226) * zz
					+ 9.394212906545112e-05) * zz + 5.65978713036027e-07);
			q0 = w * ((((((((((-0.03556154290330823 * zz - 0.6373115181294355) * zz - 1.7085673888431236) * zz
					- 1.5022187211731663) * zz - 0.5636066658221026) * zz - 0.1021010311202169) * zz
					- 0.009483966959614452) * zz - 0.00046032530748678097) * zz - 1.1430083648451739e-05) * zz
					- 1.3341551868554742e-07) * zz - 5.638038339588935e-10) / ((((((((((zz + 9.858658016961304) * zz
					+ 21.640186735658595) * zz + 17.313077638974942) * zz + 6.178721752808288) * zz + 1.088486943963215)
					* zz + 0.09950055434408885) * zz + 0.004784681996838866) * zz + 0.00011815963332283865) * zz
					+ 1.3748067355421944e-06) * zz + 5.7991251492914765e-09);
			k = 0.5641895835477563*t;
			ev.scratchU = -k*(cos*p0+sin*q0);
			ev.scratchW = k*(sin*p0-cos*q0);
			return 0;
		}
		if( x>=2.09 )
		{
			// out = 5 sets bits 1 and 4, so the series below leave scratchT and scratchU as this
			// branch sets them but still fill scratchV and scratchW. The exception is x above
			// 8.32, which returns earlier. Example: x = 5 takes T and U from here and V and W from
			// the series.
			out = 5;
			double t = Math.sqrt(x);
			double z = 2*x*t/3.;
			double w = Math.exp(z);
			t = Math.sqrt(t);
			// k = 2·x^(1/4)·e^z, so scratchT shrinks like e^(-z); scratchU divides by w = e^z
			// directly.
			double k = 2*t*w;
			double iz = 1/z;
			ev.scratchT = 0.5641895835477563 * ((((((((0.346538101525629 * iz + 12.007595273964581) * iz + 76.27960536152345)
					* iz + 168.08922493463058) * iz + 159.7563913501644) * iz + 70.53609068404441) * iz
					+ 14.026469116338967) * iz + 1.0) / (((((((0.5675945326387702 * iz + 14.75625625848472) * iz
					+ 84.51389701414746) * iz + 177.31808814540045) * iz + 164.2346928715297) * iz + 71.47784008255756)
					* iz + 14.095913560783405) * iz + 1.0)) / k;
			ev.scratchU = (((((((0.6137591848140358 * iz + 14.745467078775532) * iz + 82.0584123476061) * iz
					+ 171.1847813609764) * iz + 159.31784713714177) * iz + 69.97785993301031) * iz + 13.947085698048156)
					* iz + 1.0) / (((((((0.33420367774973697 * iz + 11.181029730615816) * iz + 71.172735214786) * iz
					+ 158.77808437283832) * iz + 153.20642747580922) * iz + 68.67523045927803) * iz + 13.849863475825941)
					* iz + 1.0) * (-0.28209479177387814 * t / w);
			// Above this bound scratchV and scratchW also come from e^z forms in 1/z, and both
			// power series are skipped.
			if( x>8.320335300000002 )
			{
				double p0 = iz * ((((-0.25324079586936415 * iz + 0.5752851673324674) * iz - 0.32990703687322537) * iz
						+ 0.06444040689481999) * iz - 0.003825195466413367) / (((((iz - 7.156850950540352) * iz
						+ 10.603958071566469) * iz - 5.232466364712515) * iz + 0.9573958643783839) * iz
						- 0.05508281471635497);
				k = 0.5641895835477563*w;
				ev.scratchV = k*(1.0+p0)/t;
				ev.scratchW = k * t * (1.0 + iz * ((((0.4654611627746516 * iz - 1.0899217380049393) * iz
						+ 0.638800117371828) * iz - 0.12684434955310292) * iz + 0.007624878443421098) / (((((iz
						- 8.706227876331592) * iz + 13.899316270455323) * iz - 7.141161446164311) * iz
						+ 1.340085959606805) * iz - 0.07842732113233421));
				return 0;
			}
		}

		// power series for the function values
		double f = 1;
		double g = x;
		double uf = 1;
		double ug = x;
		double k = 1;
		double z = x*x*x;
		double t = 1;
		// f sums x^(3k) terms with denominators 2·3, then ·5·6 and so on. g sums x^(3k+1) terms
		// with denominators 3·4, then ·6·7, which is why k advances three times per pass. The loop
		// ends when the newest f term is at most 2^-53 of f.
		while( t>1.1102230246251565e-16 )
		{
			uf *= z;
			k += 1;
			uf /= k;
			ug *= z;
			k += 1;
			ug /= k;
			uf /= k;
			f += uf;
			k += 1;
			ug /= k;
			g += ug;
			t = Math.abs(uf/f);
		}
		// The two series are combined with fixed weights. scratchT gets their difference and
		// scratchV √3 times their sum, each only when its bit in out is clear.
		double ai = 0.3550280538878172*f;
		double bi = 0.25881940379280677*g;
		if( (out & 1)==0 )
		{
			ev.scratchT = ai-bi;
		}
		if( (out & 2)==0 )
		{
			ev.scratchV = 1.7320508075688772*(ai+bi);
		}

		// power series for the derivatives
		k = 4;
		uf = x*x/2;
		ug = z/3;
		f = uf;
		g = 1+ug;
		uf /= 3;
		t = 1;
		while( t>1.1102230246251565e-16 )
		{
			uf *= z;
			ug /= k;
			ug *= z;
			k += 1;
			uf /= k;
			f += uf;
			k += 1;
			ug /= k;
			uf /= k;
			g += ug;
			k += 1;
			t = Math.abs(ug/g);
		}
		ai = 0.3550280538878172*f;
		bi = 0.25881940379280677*g;
		// scratchU and scratchW use the same combination as scratchT and scratchV, guarded by bits
		// 4 and 8 of out.
		if( (out & 4)==0 )
		{
			ev.scratchU = ai-bi;
		}
		if( (out & 8)==0 )
		{
			ev.scratchW = 1.7320508075688772*(ai+bi);
		}
		return 0;
	}

	/**
	 * Rewrites each of the last count arguments into a three-cell row held by that argument: real
	 * part, imaginary part and suffix form. It starts at ev.top and follows prev, so callers can
	 * read values.getRow(0) afterwards. It returns false after putting an error on ev.top for the
	 * first argument it cannot use; arguments visited before that one stay rewritten. Example: the
	 * number 2.5 becomes the row 2.5, 0, 0.
	 */
	private static boolean resolveArguments(FormulaEvaluator ev, int count)
	{
		CellRange top = ev.top;
		CellRange cur = top;
		while( count-->0 )
		{
			// A type 5 entry is looked up as the sheet cell at its left and top. When no cell is
			// found, the entry itself is examined.
			CellContext cb = (cur.type==5) ? ev.sheet.cellAt(cur.left,cur.top) : cur;
			if( cb==null ) cb = cur;
			switch( cb.type )
			{
			// These types are neither numbers, text nor error values, so the call fails with error
			// 3, set on ev.top and not on the argument.
			case 0:
			case 3:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				top.setError((short)3);
				return false;
			// Type 5 turns cur into the number 0 and then runs the numeric case. When cb is cur
			// itself, the value copied below is that 0.
			case 5:
				cur.type = 1;
				cur.number = 0.;
				// fall through
			case 1:
				{
					// A plain number becomes a complex value with imaginary part 0 and suffix form
					// 0, which storeComplex prints with i.
					CellContext[] tmp = cur.valueAt(1,3).getRow(0);
					CellContext dst = tmp[0];
					double v = cb.number;
					dst.type = 1;
					dst.number = v;
					dst = tmp[1];
					dst.type = 1;
					dst.number = 0.;
					dst = tmp[2];
					dst.type = 1;
					dst.number = 0.;
				}
				break;
			case 2:
				// Text must parse as a complex number; any failure gives error 6.
				if( !parseComplex(ev,cb,cur) )
				{
					top.setError((short)6);
					return false;
				}
				break;
			case 4:
				// An error argument passes its own code on; the code is stored in its number
				// field.
				top.setError((short)cb.number);
				return false;
			default:
				break;
			}
			cur = cur.prev;
		}
		return true;
	}

	/**
	 * Uses the rational form x·P(x²)/Q(x²) for |x| ≤ 1 and 1 − erfc(x) beyond that. erf calls erfc
	 * only for |x| > 1 and erfc calls erf only for |a| < 1, so the two never call each other back.
	 * |x| = 1 is handled here directly.
	 */
	private final double erf(double x)
	{
		if (Math.abs(x) > 1.0) return (1.0 - erfc(x));
		double z = x*x;
		return x*((((9.604973739870516 * z + 90.02601972038427) * z + 2232.005345946843) * z + 7003.325141128053) * z + 55592.3013010395) / (((((z + 33.56171416475031) * z + 521.3579497801528) * z + 4594.3238297098005) * z + 22629.000061389095) * z + 49267.3942608636);
	}

	/**
	 * For |a| ≥ 1 computes e^(−a²)·P(|a|)/Q(|a|), with one rational pair below 8 and another from
	 * 8 up. Negative a is reflected as 2 minus that value.
	 */
	private final double erfc(double a)
	{
		double x = Math.abs(a);
		if (x < 1.0) return (1.0 - erf(a));

		double z = -a * a;

		// When −a² is below −709.78 the exponential is skipped and the final line returns the
		// limit: 0 for a ≥ 0, 2 for a < 0. Example: a = 27 gives −729 and returns 0.
		if (z >= -709.7827128933841)
		{
			z = Math.exp(z);

			double p;
			double q;
			if (x < 8.0)
			{
				p = (((((((2.461969814735305e-10 * x + 0.5641895648310689) * x + 7.4632105644227) * x + 48.63719709856813) * x + 196.5208329560771) * x + 526.4451949954774) * x + 934.5285271719576) * x + 1027.5518868951572) * x + 557.5353353693994;
				q = (((((((x + 13.228195115474499) * x + 86.70721408859897) * x + 354.93777888781995) * x + 975.7085017432055) * x + 1823.9091668790975) * x + 2246.33760818711) * x + 1656.6630919416139) * x + 557.5353408177278;
			}
			else
			{
				p = ((((0.5641895835477551 * x + 1.2753667075997812) * x + 5.019050422511805) * x + 6.160210979930536) * x + 7.409742699504489) * x + 2.9788666537210027;
				q = (((((x + 2.260528632201173) * x + 9.396035249380015) * x + 12.048953980809667) * x + 17.08144507475659) * x + 9.608968090632859) * x + 3.369076451000815;
			}
			p = z * p / q;
			if (a < 0) p = 2. - p;
			if (p != 0) return p;
		}
		return (a >= 0) ? 0. : 2.;
	}

	/**
	 * Runs the function chosen by kind on argument entries reached from ev.top through prev.
	 * ev.top is the first argument and also receives the result or error. narg is the supplied
	 * argument count, which matters for Complex, Erf, Improduct and Imsum. When evalArgs or
	 * resolveArguments fails, the branch breaks and leaves ev.top as that call left it.
	 */
	public final void evaluateAt(FormulaEvaluator ev, int narg)
	{
		switch( kind )
		{
		default: break;

		case  0:
			double y;
			// The Bessel branches share the evaluator's work arrays, so these are allocated before
			// any argument is evaluated.
			allocBuffers(ev);
			if( !ev.evalArgs(2) ) break;
			// The first argument is the point and the second, truncated toward zero by the int
			// cast, is the order. Example: order 2.9 is used as 2, and a negative order gives
			// error 6.
			double x = ev.top.number;
			int n = (int)ev.top.prev.number;
			if( n<0 )
			{
				ev.top.setError((short)6);
				return;
			}
			// besselGeneral takes the order first and the point second.
			y = besselGeneral(ev,n,x);
			ev.top.type = 1;
			ev.top.number = y;
			return;

		case  1:
			allocBuffers(ev);
			if( !ev.evalArgs(2) ) break;
			x = ev.top.number;
			n = (int)ev.top.prev.number;
			if( n<0 )
			{
				ev.top.setError((short)6);
				return;
			}
			// besselJ also takes the order first, followed by the point.
			y = besselJ(ev,n,x);
			ev.top.type = 1;
			ev.top.number = y;
			return;

		case  2:
			allocBuffers(ev);
			if( !ev.evalArgs(2) ) break;
			x = ev.top.number;
			n = (int)ev.top.prev.number;
			if( n<0 )
			{
				ev.top.setError((short)6);
				return;
			}
			// Kind 2 passes order and point to besselY, whose large-point form carries the factor
			// e^(−x).
			y = besselY(n,x);
			ev.top.type = 1;
			ev.top.number = y;
			return;

		case  3:
			allocBuffers(ev);
			if( !ev.evalArgs(2) ) break;
			x = ev.top.number;
			n = (int)ev.top.prev.number;
			if( n<0 )
			{
				ev.top.setError((short)6);
				return;
			}
			// besselYn builds orders above 1 by forward recurrence from orders 0 and 1.
			y = besselYn(n,x);
			ev.top.type = 1;
			ev.top.number = y;
			return;

		case  4:
			if( !ev.evalArgs(2) ) break;
			CellRange res = ev.top;
			// Fills the result's three cells directly. The form cell is 1 for i or 2 for j, and it
			// defaults to i when no third argument is given.
			CellContext[] tmp = res.valueAt(1,3).getRow(0);
			CellContext dst = tmp[0];
			dst.type = 1;
			dst.number = res.number;

			CellRange end = ev.top.prev;
			dst = tmp[1];
			dst.type = 1;
			dst.number = end.number;
			int imag = 0;

			if( narg==3 )
			{
			    end = end.prev;
			    // The optional suffix must evaluate to text of exactly one character, i or j;
			    // anything else, including upper case, gives error 3. imag becomes 1 only for j.
			    if( !end.evalString(ev) || end.text.size()!=1 || (end.text.buffer[0]!='i' && (imag = end.text.buffer[0]=='j' ? 1 : 0)==0) )
			    {
				res.setError((short)3);
				return;
			    }
			}

			dst = tmp[2];
			dst.type = 1;
			dst.number = (imag!=0) ? 2 : 1;

			// storeComplex reads the same cells back and turns ev.top into text such as 3+4i.
			storeComplex(res,res,ev);
			return;

		case  5:
			res = ev.top;
			if( !ev.evalArgs(narg) ) break;
			end = res.prev;
			x = res.number;
			// Negative bounds give error 6. With two arguments the result is erf(second) −
			// erf(first), so Erf(1, 0.5) returns erf(0.5) − erf(1), a negative value.
			if( (x<0) || (narg==2 && (end.number<0)) )
			{
				res.setError((short)6);
				return;
			}
			double r;
			if( narg==1 ) r = erf(x); else r = erf(end.number)-erf(x);
			res.type = 1;
			res.number = r;
			return;

		case  6:
			res = ev.top;
			if( !ev.evalArgs(1) ) break;
			x = res.number;
			// Negative input gives error 6, so erfc here only receives x ≥ 0.
			if( x<0 )
			{
				res.setError((short)6);
				return;
			}
			r = erfc(x);
			res.type = 1;
			res.number = r;
			return;

		case  7:
			// The argument has already been rewritten into real and imaginary cells. The modulus
			// is sqrt(x² + y²); for example, 3+4i gives 5.
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			CellContext[] cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			y = Math.sqrt(x*x+y*y);
			res.type = 1;
			res.number = y;
			return;

		case  8:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			// Only the imaginary cell is read, so a plain number yields 0.
			y = cb[1].number;
			res.type = 1;
			res.number = y;
			return;

		case  9:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			// Zero has no defined angle, so it gives error 2. Otherwise atan2 returns a value
			// between −π and π.
			if( x==0 && y==0 )
			{
				res.setError((short)2);
				return;
			}
			y = Math.atan2(y,x);
			res.type = 1;
			res.number = y;
			return;

		case 10:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			// Negates the imaginary cell in place and keeps the suffix form.
			cb[1].number *= -1;
			storeComplex(res,res,ev);
			return;

		case 11:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			try
			{
				// p and q are twice cosh y and twice sinh y, giving cos x·cosh y − i·sin x·sinh y.
				// A large |y| makes them infinite, which storeComplex reports as error 6.
				double p = Math.pow(2.718281828459045, y) + Math.pow(2.718281828459045,-y);
				double q = Math.pow(2.718281828459045, y) - Math.pow(2.718281828459045,-y);
				cb[0].number = 0.5 * p * Math.cos(x);
				cb[1].number = -0.5 * q * Math.sin(x);
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException ae )
			{
				res.setError((short)6);
				return;
			}

		case 12:
			if( !resolveArguments(ev,2) ) break;
			res = ev.top;
			// res holds the dividend (first argument) and num the divisor (second argument).
			CellRange num = res.prev;
			tmp = res.values.getRow(0);
			cb = num.values.getRow(0);
			double p = tmp[0].number;
			double q = tmp[1].number;
			double u = cb[0].number;
			double v = cb[1].number;
			try
			{
				// Multiplies by the conjugate of u + iv and divides by its squared modulus. A zero
				// divisor makes m = 0 and the parts non-finite, which storeComplex turns into
				// error 6.
				double m = u*u + v*v;
				tmp[0].number = (p*u + q*v) / m;
				tmp[1].number = (q*u - p*v) / m;
				// The suffix forms are OR-ed. 0|1 keeps i, but 1|2 gives 3, which storeComplex
				// rejects with error 6, so mixing i and j fails.
				tmp[2].number = (int)tmp[2].number | (int)cb[2].number;
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)2);
				return;
			}

		case 13:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			try
			{
				// Uses e^x·(cos y + i sin y). If e^x overflows, the parts become non-finite and
				// storeComplex returns error 6.
				double m = Math.exp(x);
				cb[0].number = m * Math.cos(y);
				cb[1].number = m * Math.sin(y);
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 14:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			// The logarithm of zero is undefined, so zero gives error 2 before any logarithm is
			// taken.
			if( x==0 && y==0 )
			{
				res.setError((short)2);
				return;
			}
			try
			{
				// The principal logarithm is ln|z| + i·arg z, with the angle taken from atan2.
				cb[1].number = Math.atan2(y,x);
				cb[0].number = Math.log(Math.sqrt(x*x+y*y));
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 15:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			if( x==0 && y==0 )
			{
				res.setError((short)2);
				return;
			}
			try
			{
				// Both parts of the natural logarithm are scaled by 0.4342944819032518, which is
				// log10(e).
				cb[0].number = 0.4342944819032518 * Math.log(Math.sqrt(x*x+y*y));
				cb[1].number = Math.atan2(y,x) * 0.4342944819032518;
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 16:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			if( x==0 && y==0 )
			{
				res.setError((short)2);
				return;
			}
			try
			{
				// Same as the base-10 case, with the factor log2(e).
				cb[0].number = 1.4426950408889634 * Math.log(Math.sqrt(x*x+y*y));
				cb[1].number = Math.atan2(y,x) * 1.4426950408889634;
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 17:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			end = res.prev;
			// Only the base is treated as complex; the exponent is evaluated as a plain value.
			if( !end.evalValue(ev) ) break;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			u = end.number;
			// 0 to the power 0 gives error 6. A zero base with a negative exponent passes this
			// test but makes p infinite, which storeComplex also reports as error 6.
			if( x==0 && y==0 && u==0 )
			{
				res.setError((short)6);
				return;
			}
			// Uses polar form: the modulus is raised to u and the angle multiplied by u. Example:
			// i to the power 2 gives modulus 1 and angle π, about −1 with a tiny imaginary part.
			p = Math.pow(Math.sqrt(x*x+y*y),u);
			try
			{
				q = u * Math.atan2(y,x);
				cb[0].number = p * Math.cos(q);
				cb[1].number = p * Math.sin(q);
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 18:
			// The accumulator is created once per evaluator and reused by later Improduct calls.
			// ev.top.kind is handed over with the argument count.
			if( ev.complexProductAccumulator==null ) ev.complexProductAccumulator = new ComplexProductAccumulator();
			final short end2 = ev.top.kind;
			((ComplexProductAccumulator)ev.complexProductAccumulator).iterate(ev,narg,end2);
			return;

		case 19:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			res.type = 1;
			res.number = x;
			return;

		case 20:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			try
			{
				p = Math.pow(2.718281828459045, y) + Math.pow(2.718281828459045,-y);
				q = Math.pow(2.718281828459045, y) - Math.pow(2.718281828459045,-y);
				cb[0].number = 0.5 * p * Math.sin(x);
				cb[1].number = 0.5 * q * Math.cos(x);
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException ae )
			{
				res.setError((short)6);
				return;
			}

		case 21:
			if( !resolveArguments(ev,1) ) break;
			res = ev.top;
			cb = res.values.getRow(0);
			x = cb[0].number;
			y = cb[1].number;
			// The square root of zero keeps the cells as they are, suffix form included, instead
			// of going through atan2.
			if( x==0 && y==0 )
			{
				storeComplex(res,res,ev);
				return;
			}
			try
			{
				double arg = Math.atan2(y,x);
				// The root's modulus is the fourth root of x² + y² and its angle is half the atan2
				// angle, so its real part is never negative. Example: −4 gives about 2i.
				double mod = Math.sqrt(Math.sqrt(x*x+y*y));
				cb[0].number = mod * Math.cos(arg/2);
				cb[1].number = mod * Math.sin(arg/2);
				storeComplex(res,res,ev);
				return;
			}
			catch( ArithmeticException e )
			{
				res.setError((short)6);
				return;
			}

		case 22:
			if( !resolveArguments(ev,2) ) break;
			res = ev.top;
			end = res.prev;
			tmp = res.values.getRow(0);
			cb = end.values.getRow(0);
			// Subtracts the second argument from the first in place. The suffix forms are combined
			// as Imdiv does, so mixing i and j fails.
			tmp[0].number -= cb[0].number;
			tmp[1].number -= cb[1].number;
			tmp[2].number = (int)tmp[2].number | (int)cb[2].number;
			storeComplex(res,res,ev);
			return;

		case 23:
			// The sum accumulator is created once per evaluator and reused, like the product
			// accumulator above.
			if( ev.complexSumAccumulator==null ) ev.complexSumAccumulator = new ComplexSumAccumulator();
			final short end3 = ev.top.kind;
			((ComplexSumAccumulator)ev.complexSumAccumulator).iterate(ev,narg,end3);
			return;

		}
	}

	/**
	 * Formats the complex value in imag's three cells as text in res. Non-unit parts go through
	 * formatDouble, and the letter is j only when the form cell is 2, otherwise i. Non-finite
	 * parts and form 3 give error 6. A part of exactly 1 or −1 loses its digits: real 0 with
	 * imaginary −1 gives −i, and both zero give 0.
	 */
	public static final void storeComplex(CellRange res, CellRange imag, FormulaEvaluator ev)
	{
		ThreadContext tc = ev.context.progress;
		CellContext[] cb = imag.values.getRow(0);
		double realPart = cb[0].number;
		double imagPart = cb[1].number;
		int showForm = (int)cb[2].number;

		// This test runs before beginText, so no text is started for non-finite parts.
		if( Double.isInfinite(realPart) || Double.isInfinite(imagPart) || Double.isNaN(realPart) || Double.isNaN(imagPart) )
		{
			res.setError((short)6);
			return;
		}
		res.beginText(1);
		CharBuffer buf = res.text;
		// Form 3 is what OR-ing forms 1 and 2 in Imdiv and Imsub produces.
		if( showForm==3 )
		{
			res.setError((short)6);
			return;
		}
		if( realPart==0 )
		{
			if( imagPart==0 )
				buf.appendChar('0');
			else
			{
				if( imagPart==1 )
					buf.appendChar(showForm!=2 ? 'i' : 'j');
				else if( imagPart==-1 )
					buf.appendString(showForm!=2 ? "-i" : "-j");
				else
				{
					tc.formatDouble(imagPart,buf,1);
					buf.appendChar(showForm!=2 ? 'i' : 'j');
				}
			}
		}
		else
		{
			tc.formatDouble(realPart,buf,1);
			if( imagPart!=0 )
			{
				// Only a positive imaginary part gets an explicit '+'. For −1 a bare '-' is
				// written, and any other negative value goes to formatDouble with no separator
				// added here.
				if( imagPart>0 ) buf.appendChar('+');
				if( imagPart==-1 )
					buf.appendChar('-');
				else if( imagPart!=1 )
					tc.formatDouble(imagPart,buf,1);
				buf.appendChar(showForm!=2 ? 'i' : 'j');
			}
		}
	}

	/**
	 * Evaluates an asymptotic series for order x at point n, summing P in s1 and Q in s2 with
	 * terms that shrink like 1/(8n). Terms may start growing, so it keeps the sums from the step
	 * with the smallest ratio |t/s1|. It stops once that ratio rises again or falls to 2^-53. The
	 * result is sqrt(2/(πn))·(P cos t − Q sin t) with t = n − (x/2 + 1/4)π.
	 */
	private final double besselAsympJY(double x, double n)
	{
		double x2 = 4*x*x;
		double sp = 1;
		double nm1 = 8*n;
		double np = 1;
		double s1 = 1;
		double t = (x2-1)/nm1;
		double s2 = t;
		double sign = 1;
		double pp = 1;
		boolean flag = false;
		double res = 1;
		double bestP = 1.0000000000000002E38;
		double bestQ = 1.0000000000000002E38;
		while( res>1.1102230246251565e-16 )
		{
			double m = np+2;
			double n1 = sp+1;
			sign = -sign;
			// Each pass adds one term to each sum with alternating sign. s1 uses factors 4x² − m²
			// with m = 3, 7, 11…, and s2 the next factor with m = 5, 9….
			double u = t*((x2-m*m)/(n1*nm1));
			s1 += sign*u;
			// next term
			np = m+2;
			sp = n1+1;
			t = u*((x2-np*np)/(sp*nm1));
			s2 += sign*t;
			// end test
			res = Math.abs(t/s1);
			if( res<pp )
			{
				pp = res;
				bestQ = s2;
				bestP = s1;
				flag = true;
			}
			// flag requires at least one improvement before a rising ratio may end the loop.
			if( flag && res>pp ) break;
		}
		t = n-(0.5*x+0.25)*Math.PI;
		return Math.sqrt(2/(Math.PI*n)) * (bestP*Math.cos(t) - bestQ*Math.sin(t));
	}

	/**
	 * An alternative to besselSeriesSum for besselPairSelect. It is built from two
	 * besselSeriesLimit expansions in 1/b weighted through ChartModelBase.logGamma and gamma, and
	 * leaves an error estimate in array[0]. For b ≥ 0 the second expansion is returned, for
	 * negative b the first. The estimate is the sizes of both pieces relative to the value, times
	 * 30. b = 0 returns the largest double with estimate 1.
	 */
	private final double besselSeriesPair(double x, double a, double b, double[] array)
	{
		double t;
		double v;
		if( b==0 )
		{
			t = 1;
			v = 1.7976931348623155E308;
		}
		else
		{
			double logb = Math.log(Math.abs(b));
			double p = b+logb*(x-a);
			double q = -logb*x;
			if( a>0 )
			{
				double f = ChartModelBase.logGamma(a);
				p += f;
				q += f;
			}
			// array also carries besselSeriesLimit's error output, so its value is copied to t
			// before the second call overwrites it.
			double s = besselSeriesLimit(x,x-a+1,-1/b,1,array);
			t = array[0];
			double u = Math.exp(q)/ChartModelBase.gamma(a-x);
			double s1 = s*u;
			double t1 = t*u;
			double u1 = besselSeriesLimit(a-x,1-x,1/b,2,array);
			t = array[0];
			u = (x<0)==false ? Math.exp(p-ChartModelBase.logGamma(x)) : Math.exp(p)/ChartModelBase.gamma(x);
			double s2 = u1*u;
			double t2 = t*u;
			v = (b>=0 ? s2 : s1);
			t = Math.abs(t1)+Math.abs(t2);
			// For negative a, both the value and its error estimate are scaled by
			// ChartModelBase.gamma(a).
			if( a<0 )
			{
				p = ChartModelBase.gamma(a);
				v *= p;
				t *= Math.abs(p);
			}
			if( v!=0 ) t /= Math.abs(v);
			t *= 30;
		}
		array[0] = t;
		return v;
	}

	/**
	 * Sums 1 + Σ u, where each term multiplies the last by b·r/(a·n) and then r, a and n each grow
	 * by 1. It stops when a term falls to 2^-53, after 200 terms, or when the next term could
	 * overflow (error 1). If r reaches 0 the sum returns at once; if a reaches 0 the largest
	 * double is returned. In both of those cases array[0] is left unwritten. Example: r = −2 gives
	 * exactly three terms.
	 */
	private final double besselSeriesSum(double r, double a, double b, double[] array)
	{
		double u = 1;
		double sum = 1;
		double n = 1;
		double t = 1;
		double max = 0;
		double err;
		while( true )
		{
			if( t>1.1102230246251565e-16 )
			{
				if( a==0 ) return 1.7976931348623155E308;
				if( r==0 ) return sum;
				if( !(n>200) )
				{
					// next term
					double z = b*(r/(a*n));
					double az = Math.abs(z);
					if( az>1 && max>1.7976931348623155E308/az )
					{
						err = 1.0;
						break;
					}
					u *= z;
					sum += u;
					t = Math.abs(u);
					if( t>max )
						max = t;
					r += 1;
					a += 1;
					n += 1;
					continue;
				}
			}
			if( sum!=0 )
				max /= Math.abs(sum);
			// The error estimate combines the term count with the largest term relative to the
			// sum, each times 2^-53.
			err = Math.abs(1.1102230246251565e-16*n + max*1.1102230246251565e-16);
			break;
		}
		array[0] = err;
		return sum;
	}

	/**
	 * Sums terms that multiply by an·bn·b/n, where an and bn start at r and a and rise by 1. The
	 * sum is exact when an or bn reaches 0 and converged when a term drops below 2^-53. Otherwise
	 * it is cut off when terms start growing or after 200 of them, and the last kept term gets a
	 * correction chosen by type (1 or 2; other values get none). A possible overflow returns the
	 * partial sum with error set to the largest double.
	 */
	private final double besselSeriesLimit(double r, double a, double b, int type, double[] array)
	{
		double an = r;
		double bn = a;
		double term = 1;
		double last = 1;
		double sum = 0;
		double n = 1;
		double prev = 1E09;
		double max = 0;
		boolean converged = false;
		while( true )
		{
			if( an==0 || bn==0 )
			{
				converged = true;
				break;
			}
			double z = an*(bn*b/n);
			double az = Math.abs(z);
			if( az>1 && max>1.7976931348623155E308/az )
			{
				array[0] = 1.7976931348623155E308;
				return sum;
			}
			term *= z;
			double t = Math.abs(term);
			if( t>prev ) break;
			prev = t;
			// sum lags one term behind, and last holds the newest term. This lets the cut-off
			// branch correct last before it is added.
			sum += last;
			last = term;
			if( n>200 ) break;
			an += 1;
			bn += 1;
			n += 1;
			if( t>max ) max = t;
			if( !(t>1.1102230246251565e-16) )
			{
				converged = true;
				break;
			}
		}
		if( converged )
		{
			array[0] = Math.abs(1.1102230246251565e-16*(n+max));
			last = term;
			return sum + last;
		}
		// series stopped early: correct the last term
		n -= 1;
		double u = 1/b;
		switch( type )
		{
		default: break;
		case 1: last *= 0.5 + (0.125+0.25*a-0.5*r+0.25*u-0.25*n)/u; break;
		case 2: last *= 0.6666666666666666-a+2*r+u-n; break;
		}
		// The error estimate includes the size of the first term that was not used.
		array[0] = 1.1102230246251565e-16*(n+max)+Math.abs(term);
		return sum + last;
	}

	/**
	 * Uses the direct series unless its error estimate reaches 1e-15. In that case the
	 * besselSeriesPair result replaces it only if that estimate is smaller. ev.doubleBufE carries
	 * both estimates, so allocBuffers must have run.
	 */
	private final double besselPairSelect(FormulaEvaluator ev, double x, double a, double b)
	{
		double y = besselSeriesSum(x,a,b,ev.doubleBufE);
		double r = ev.doubleBufE[0];
		if( r>=1e-15 )
		{
			double y2 = besselSeriesPair(x,a,b,ev.doubleBufE);
			if( ev.doubleBufE[0]<r )
				y = y2;
		}
		return y;
	}

	/**
	 * Computes the kind-0 value for order x and point a. The result is
	 * (|a|/2)^x·e^(−a)/ChartModelBase.gamma(x+1) times the series from besselPairSelect with
	 * parameters x + ½, 2x + 1 and 2a. Negative integer orders are made positive first. For
	 * negative a, a non-integer order returns 0 and an odd order flips the sign. Example: order 3
	 * at a = −1 sets chs = −1.
	 */
	private final double besselGeneral(FormulaEvaluator ev, double x, double a)
	{
		double intX = Math.floor(x);
		if( x<0 && intX==x )
		{
			x = -x;
			intX = -intX;
		}
		int chs = 1;
		if( a<0 )
		{
			if( intX!=x )
				return 0;
			if( x!=2*Math.floor(x/2) )
				chs = -1;
		}
		// At a = 0 the result is 1 for order 0 and 0 for positive orders. Negative non-integer
		// orders give the largest double, which avoids taking log 0 below.
		if( a==0 )
		{
			if( x==0 )
				return 1;
			else
				return x>=0 ? 0 : 1.7976931348623155E308;
		}
		double v = chs * Math.exp(x*Math.log(0.5*Math.abs(a)) - a) / ChartModelBase.gamma(x+1.0);
		double z = x+0.5;
		return v * besselPairSelect(ev,z,2*z,2*a);
	}

	/**
	 * Approximates the order-0 value at |x|, since the function is even. Below 1e-5 it uses 1 −
	 * x²/4 and up to 5 a rational function in x². Beyond 5 it uses p0·cos t − (5/x)·q0·sin t
	 * scaled by 1/sqrt(x), with p0 and q0 rational in 25/x².
	 */
	private final double besselJ0Approx(double x)
	{
		if( x<0 ) x = -x;
		if( x<=5 )
		{
			double z = x*x;
			// For such small x the next series term is far below 2^-53 of the result.
			if( x<0.00001 )
				return 1 - z/4;
			// The two linear factors make the result exactly zero where x² equals either constant.
			return (z - 5.783185962946784) * (z - 30.471262343662087) * (((-4.794432209782018E09 * z
					+ 1.956174919465566E12) * z - 2.4924834436096772E14) * z + 9.708622510473064E15) / ((((((((z
					+ 499.5631471526511) * z + 173785.40167637472) * z + 4.8440965833996214E07) * z
					+ 1.1185553704535685E10) * z + 2.1127752011548926E12) * z + 3.105182298574226E14) * z
					+ 3.1812195594320496E16) * z + 1.7108629408104315E18);
		}
		double v = 5/x;
		double z = 25/(x*x);
		double p0 = ((((((0.0007969367292973471 * z + 0.0828352392107441) * z + 1.2395337164641431) * z
				+ 5.447250030587688) * z + 8.74716500199817) * z + 5.303240382353949) * z + 1.0)
				/ ((((((0.0009244088105588638 * z + 0.08562884743544745) * z + 1.2535274390105895) * z
				+ 5.470977403304172) * z + 8.761908832370697) * z + 5.306052882353947) * z + 1.0);
		double q0 = (((((((-0.011366383889846914 * z - 1.282527186705093) * z - 19.553954425773597) * z
				- 93.20601521237681) * z - 177.68116798048803) * z - 147.07750515495115) * z - 51.41053267665993)
				* z - 6.050143506007284) / (((((((z + 64.31782561181781) * z + 856.4300259769807) * z
				+ 3882.4018360540163) * z + 7240.467741956526) * z + 5930.72701187317) * z + 2062.0933166032787) * z
				+ 242.00574024029143);
		double t = x-0.7853981633974483;
		return (p0*Math.cos(t)-v*q0*Math.sin(t)) * 0.7978845608028654 / Math.sqrt(x);
	}

	/**
	 * The order-1 counterpart of besselJ0Approx. Up to |x| = 5 the rational part in x² is
	 * multiplied by x, so the sign of x carries through. Beyond 5 it uses the same
	 * amplitude-and-phase shape with its own p, q and phase.
	 */
	private final double besselJ1Approx(double x)
	{
		double ax = x;
		if( x<0 )
			ax = -x;
		if( ax<=5 )
		{
			double y = x*x;
			return (((-8.999712257055594E08 * y + 4.522282979981941E11) * y - 7.274942452218183E13) * y
					+ 3.6829573286385285E15) / ((((((((y + 620.8364781180544) * y + 256987.25675774887) * y
					+ 8.351467914319493E07) * y + 2.2151159547979256E10) * y + 4.749141220799915E12) * y
					+ 7.84369607876236E14) * y + 8.952223361846274E16) * y + 5.322786203326801E18) * x
					* (y - 14.681970642123895) * (y - 49.2184563216946);
		}
		double v = 5/x;
		double z = v*v;
		double p = ((((((0.000762125616208173 * z + 0.07313970569409177) * z + 1.1271960812968493) * z
				+ 5.112079511468076) * z + 8.424045901417724) * z + 5.214515986823615) * z + 1.0)
				/ ((((((0.0005713231280725487 * z + 0.06884559087544954) * z + 1.105142326340617) * z
				+ 5.073863861286014) * z + 8.399855543276042) * z + 5.209828486823618) * z + 1.0);
		double q = (((((((0.05108625947501766 * z + 4.982138729512335) * z + 75.82382841325453) * z
				+ 366.77960936015086) * z + 710.8563049989261) * z + 597.4896124006137) * z + 211.68875710057213)
				* z + 25.207020585802372) / (((((((z + 74.23732770356752) * z + 1056.4488603826285) * z
				+ 4986.410583376536) * z + 9562.318924047562) * z + 7997.0416044735075) * z + 2826.1927851763917)
				* z + 336.09360781069836);
		double t = x-2.3561944901923453;
		return (p*Math.cos(t)-v*q*Math.sin(t)) * 0.7978845608028654 / Math.sqrt(x);
	}

	/**
	 * Handles order x with a point v close to it, where (v − x)/x^(1/3) is small. besselJYFourPart
	 * is evaluated at −2^(1/3)·(v − x)/x^(1/3). Its scratchT and scratchU are combined with two
	 * short series in powers of x^(−2/3), whose coefficients are polynomials in p1. Those
	 * coefficients are kept in ev.doubleBufB and doubleBufC, so allocBuffers must have run.
	 */
	private final double besselDebye(FormulaEvaluator ev, double x, double v)
	{
		double p0 = Math.pow(x,0.3333333333333333);
		double p1 = (v-x)/p0;
		double p2 = Math.pow(2.0,0.3333333333333333);
		besselJYFourPart(ev,-p2*p1);
		double sq = p1*p1;
		double t1 = sq*p1;

		ev.doubleBufB[0] = 1.0;
		ev.doubleBufB[1] = -p1/5.0;
		ev.doubleBufB[2] = (-0.09000000000000001*t1 + 0.08571428571428572)*sq;
		ev.doubleBufB[3] = (0.13671428571428573*t1 - 0.05492063492063492)*t1 - 0.0044444444444444444;
		ev.doubleBufB[4] = (((0.00135*t1 - 0.16036054421768708)*t1 + 0.042590187590187595)*t1 + 0.0027330447330447334)*p1;
		ev.doubleBufC[0] = 0.30000000000000004*sq;
		ev.doubleBufC[1] = -0.24285714285714285*t1 + 0.014285714285714287;
		ev.doubleBufC[2] = ((-0.009000000000000001*t1 + 0.193968253968254)*t1 - 0.011746031746031747)*p1;
		ev.doubleBufC[3] = ((0.019607142857142858*t1 - 0.15983694083694083)*t1 + 0.006383838383838384)*sq;

		double s0 = 0;
		double s1 = 0;
		double p3 = 1;
		double p4 = Math.pow(x*x,0.3333333333333333);
		// Term i is weighted by p3 = x^(−2i/3); the C series has one term fewer than the B series.
		for( int i=0; i<=4; i++ )
		{
			s0 += ev.doubleBufB[i]*p3;
			if( i!=4 )
				s1 += ev.doubleBufC[i]*p3;
			// next value
			p3 /= p4;
		}
		// Reads scratchT and scratchU from the call above, so nothing may call besselJYFourPart in
		// between.
		return p2*ev.scratchT*s0/p0 + Math.pow(4.0,0.3333333333333333)*ev.scratchU*s1/x;
	}

	/**
	 * For order x and point v, uses besselDebye when |v − x|/x^(1/3) ≤ 0.7. Otherwise it uses an
	 * expansion in 1/x² built on zeta, derived from r = v/x. For r < 1 zeta comes from ln((1 +
	 * t)/r) − t, and for r > 1 from t − acos(1/r), with sg recording which side. r² = 1 returns 0.
	 */
	private final double besselDebyeSwitch(FormulaEvaluator ev, double x, double v)
	{
		if( Math.abs((v-x)/Math.pow(x,0.3333333333333333))<=0.7000000000000001 )
			return besselDebye(ev,x,v);
		double r = v/x;
		double v2 = 1-r*r;
		if( v2==0 ) return 0;
		double t;
		double t3;
		double zeta;
		int sg;
		if( v2>0 )
		{
			t = Math.sqrt(v2);
			t3 = 1.5 * (Math.log((1+t)/r) - t);
			zeta = Math.pow(t3*t3,0.3333333333333333);
			sg = 1;
		}
		else
		{
			t = Math.sqrt(-v2);
			t3 = 1.5 * (t-Math.acos(1/r));
			zeta = -Math.pow(t3*t3,0.3333333333333333);
			sg = -1;
		}
		double inv = Math.abs(1/t3);
		double p1 = Math.pow(t3,0.3333333333333333);
		double p2 = Math.pow(x*x,0.3333333333333333);
		besselJYFourPart(ev,p2*zeta);

		// ev.doubleBufA[k] holds the k-th coefficient, a polynomial in w = 1/(1 − r²) divided by
		// powers of t; the loop below reads it as A[k − j].
		ev.doubleBufA[0] = 1;
		double w = 1/v2;
		ev.doubleBufA[1] = (-0.20833333333333331*w + 0.125)/t;
		ev.doubleBufA[2] = ((0.33420138888888884*w - 0.40104166666666674)*w + 0.0703125)/v2;
		ev.doubleBufA[3] = (((-1.0258125964506173*w + 1.8464626736111112)*w - 0.8912109375)*w + 0.0732421875)
				/ (t*v2);
		double v4 = v2*v2;
		ev.doubleBufA[4] = ((((4.669584423426247*w - 11.207002616222994)*w + 8.78912353515625)*w - 2.3640869140625)*w
				+ 0.112152099609375)/v4;
		ev.doubleBufA[5] = (((((-28.212072558200244*w + 84.63621767460073)*w - 91.81824154324)*w + 42.53499874538846)
				*w - 7.368794359479631)*w + 0.22710800170898438)/(v4*t);
		double v6 = v4*v2;
		ev.doubleBufA[6] = ((((((212.57013003921713*w - 765.2524681411818)*w + 1059.9904525279999)*w - 699.5796273761325)
				*w + 218.19051174421162)*w - 26.491430486951554)*w + 0.5725014209747314)/v6;
		ev.doubleBufA[7] = (((((((-1919.4576623184073*w + 8061.72218173731)*w - 13586.550006434138)*w
				+ 11655.393336864534)*w - 5305.646978613404)*w + 1200.9029132163525)*w - 108.09091978839464)
				*w + 1.7277275025844574)/(v6*t);

		double sumT = 0;
		double sumU = 0;
		double xk = 1;
		double activeT = 1;
		double activeU = 1;
		double lastT = 1.7976931348623155E308;
		double lastU = 1.7976931348623155E308;
		// Up to four passes each add one term to sumT and sumU. A sum stops growing for good once
		// its new term is not smaller than its previous one. The loop ends early once xk = x^(−2i)
		// falls below 2^-53.
		for( int i=0; i<=3; i++ )
		{
			int k = 2*i;
			int k1 = k+1;
			double ca = 1;
			double pa = 0;
			double pb = 0;
			for( int j=0; j<=k; j++ )
			{
				if( activeT!=0 )
				{
					// A product's sign is +1 when j mod 4 is 0 or 1 and sg otherwise; the U sum
					// applies the same rule to m + 1.
					pa += ((j&3)<=1 ? 1 : sg) * aiTermCoefs[j] * ca * ev.doubleBufA[k-j];
				}
				if( activeU!=0 )
				{
					int m = k1-j;
					pb += (((m+1)&3)<=1 ? 1 : sg) * aiPrimeTermCoefs[j] * ca * ev.doubleBufA[m];
				}
				// After the inner loop ca equals inv^(k+1). The U term below uses it for the j = k
				// + 1 product that the loop stops short of.
				ca *= inv;
			}

			if( activeT!=0 )
			{
				double y = pa*xk;
				double ay = Math.abs(y);
				if( ay<lastT )
				{
					lastT = ay;
					sumT += y;
				}
				else
					activeT = 0;
			}

			if( activeU!=0 )
			{
				double y = (pb+aiPrimeTermCoefs[k1]*ca*ev.doubleBufA[0])*(-xk/p1);
				double ay = Math.abs(y);
				if( ay<lastU )
				{
					lastU = ay;
					sumU += y;
				}
				else
					activeU = 0;
			}
			if( xk<1.1102230246251565e-16 ) break;
			xk /= x*x;
		}

		// Combines the two sums with scratchT and scratchU from the besselJYFourPart call at
		// x^(2/3)·zeta.
		return Math.sqrt(Math.sqrt(4*zeta/v2))*(ev.scratchT*sumT/Math.pow(x,0.3333333333333333)+ev.scratchU*sumU/(p2*x));
	}

	/**
	 * Computes the kind-1 value for order x at point a. It chooses among direct approximations for
	 * orders 0 and 1, a power series, asymptotic forms and recurrence through
	 * besselContinuedFraction, based on the sizes of |x| and |a|. For integer orders, negative
	 * order and negative point are folded onto positive ones, each flipping the sign when the
	 * order is odd. ev.doubleBufD carries orders into and out of besselContinuedFraction.
	 */
	private final double besselJ(FormulaEvaluator ev, double x, double a)
	{
		int isInt = 0;
		int chs = 1;
		double intX = Math.abs(x);
		double floorX = Math.floor(intX);
		if( floorX==intX )
		{
			isInt = 1;
			// The order is reduced modulo 16384 as a double before the int cast, which keeps its
			// parity even for huge orders. Example: 16385 gives 1.
			int parity = (int)(intX-16384.0*Math.floor(intX/16384.0));
			if( x<0 )
			{
				if( (parity & 1)==1 ) chs = -chs;
				x = intX;
			}
			if( a<0 )
			{
				if( (parity & 1)==1 ) chs = -chs;
				a = -a;
			}
			if( x==0 )
				return besselJ0Approx(a);
			if( x==1 )
				return chs * besselJ1Approx(a);
		}
		double v;
		// With a non-integer order, a negative point gives 0, and so does any point below 2^-53.
		if( a<0 && floorX!=intX )
			v = 0;
		else
		{
			double intB = Math.abs(a);
			if( intB<1.1102230246251565e-16 )
				v = 0;
			else
			{
				double k = 3.6*Math.sqrt(intB);
				// A large order with a relatively small point uses the power series; a large point
				// with a relatively small order uses the asymptotic series. Example: order 30 at
				// point 5 takes the power series, since 5 < 3.6·sqrt(30) ≈ 19.7.
				if( intB<3.6*Math.sqrt(intX) && intX>21 )
					return chs * besselIGammaSeries(x,a);
				if( intX<k && intB>21 )
					return chs * besselAsympJY(x,a);
				// Orders below 500 use the recurrence-based paths. From 500 up, negative orders
				// give 0, points larger than 0.3·x² use the asymptotic series, and the rest go to
				// besselDebyeSwitch.
				if( intX<5E2 )
				{
					// For integer orders the recurrence targets order 0 and always ends at order 0
					// or 1. The J0 or J1 approximation divided by the returned ratio then gives
					// the answer.
					if( isInt!=0 )
					{
						ev.doubleBufD[0] = x;
						ev.doubleBufD[1] = 0.0;
						double p = besselContinuedFraction(ev.doubleBufD,a,true);
						k = ev.doubleBufD[1];
						x = ev.doubleBufD[0];
						if( k==0 )
						{
							v = besselJ0Approx(a)/p;
							return chs * v;
						}
						if( k==1 )
						{
							v = besselJ1Approx(a)/p;
							return chs * v;
						}
					}
					// This path runs when the order is at most twice |a|, except for 0 ≤ order <
					// 20 with 6 < |a| < 20.
					if( !(intX>2*intB) && (!(x>=0) || !(x<20) || !(intB>6) || !(intB<20)) )
					{
						// k, here 3.6·sqrt(|a|), becomes a target order: 2 when k ≤ 30, three
						// quarters of k below 90, and unchanged above.
						if( k<=30 )
							k = 2;
						else if( k<90 )
							k = 3*k/4;
						double q;
						double n;
						// An order more than three above the target is first moved by recurrence
						// to the target, keeping the fractional part of x. The series or
						// asymptotic value there is then divided by the ratio, or multiplied by it
						// for negative x.
						if( intX>k+3 )
						{
							if( x<0 ) k = -k;
							double frac = x-Math.floor(x);
							double y = Math.floor(k)+frac;
							if( x>0 )
							{
								ev.doubleBufD[0] = x;
								ev.doubleBufD[1] = y;
								q = besselContinuedFraction(ev.doubleBufD,a,true);
								n = ev.doubleBufD[1];
								x = ev.doubleBufD[0];
							}
							else
							{
								ev.doubleBufD[0] = y;
								ev.doubleBufD[1] = x;
								q = besselContinuedFraction(ev.doubleBufD,a,true);
								n = ev.doubleBufD[0];
							}
							if( q==0 )
							{
								v = 0;
								return chs * v;
							}
						}
						else
						{
							n = x;
							q = 1.0;
						}
						double an = Math.abs(n);
						double lim;
						// lim decides between the asymptotic series and the power series at order
						// n. Example: |n| = 10 gives (0.083 + 0.09)·10 + 12.9 = 14.63, so a point
						// of 15 takes the asymptotic series.
						if( an<26 )
							lim = (0.0083*an+0.09)*an+12.9;
						else
							lim = 0.9*an;
						double w;
						if( a>lim )
							w = besselAsympJY(n,a);
						else
							w = besselIGammaSeries(n,a);
						if( x>0 )
							v = w/q;
						else
							v = w*q;
					}
					else
					{
						// The power series is evaluated at a high order with the same fractional
						// part as x, near max(30, |a| + |x| + 1), and recurrence carries it down
						// to x. Example: order 2.5 at point 10 starts at 29.5.
						double n = x;
						double m = intB+intX+1;
						if( m<30 ) m = 30;
						ev.doubleBufD[0] = x+Math.floor(m-x);
						ev.doubleBufD[1] = n;
						double q = besselContinuedFraction(ev.doubleBufD,a,false);
						v = besselIGammaSeries(ev.doubleBufD[0],a)*q;
					}
				}
				else if( x<0 )
					v = 0;
				else if( a/x/x>0.30000000000000004 )
					v = besselAsympJY(x,a);
				else
					v = besselDebyeSwitch(ev,x,a);
			}
		}
		return chs * v;
	}

	/**
	 * Sums Σ (−a²/4)^k / (k!·(x+1)(x+2)…(x+k)) until a term is 2^-53 of the sum, then multiplies
	 * by (a/2)^x/ChartModelBase.gamma(x+1). If x lies outside (0, 170.62…) or intE lies outside
	 * ±1023, the factor is formed in logarithms with the sum's sign kept apart. Exponents below
	 * −709.78 then give 0, and those above 709.78 the largest double.
	 */
	private final double besselIGammaSeries(double x, double a)
	{
		int chs = 1;
		double ratio = -a*a/4;
		double term = 1;
		double sum = term;
		double k = 1;
		double eps = 1;
		while( eps>1.1102230246251565e-16 )
		{
			term *= ratio/(k*(x+k));
			sum += term;
			k += 1;
			// eps is updated only for a non-zero sum, so a zero partial sum keeps the loop
			// running.
			if( sum!=0 ) eps = Math.abs(term/sum);
		}
		double x1 = 1.4426950408889634*Math.log(eps);
		int x2 = (int)Math.floor(x1);
		Math.pow(x1-x2,2.0);
		int intE = (int)(x2*x);
		double v;
		if( intE>-1023 && intE<1023 && x>0 && x<170.62437695630274 )
		{
			v = sum * ( Math.pow(0.5*a,x) / ChartModelBase.gamma(x+1) );
			return v;
		}
		v = x*Math.log(0.5*a) - ChartModelBase.logGamma(x+1);
		if( sum<0 )
		{
			chs = -chs;
			sum = -sum;
		}
		v += Math.log(sum);
		if( v<-709.7827128933841 ) return 0;
		if( v>709.7827128933841 ) return 1.7976931348623155E308;
		v = chs * Math.exp(v);
		return v;
	}

	/**
	 * Computes the kind-2 value for integer order n at point x, using |n| throughout. Orders above
	 * 31 and points ≤ 0 return the largest double. Above 9.55 it uses an asymptotic series times
	 * e^(−x)·sqrt(π/(2x)). Otherwise it adds a finite sum of |n| terms to a logarithmic power
	 * series, each scaled by powers of 2/x.
	 */
	private final double besselY(int n, double x)
	{
		int nu = n>=0 ? n : -n;
		if( nu>31 )
			return 1.7976931348623155E308;
		if( x<=0 )
			return 1.7976931348623155E308;
		if( x>9.55 )
		{
			// Past this point the e^(−x) factor is treated as zero.
			if( x>709.7827128933841 )
				return 0;
			// asymptotic expansion
			double mu = 4.0*nu*nu;
			double pn = 1;
			double z8 = 8*x;
			double k = 1;
			double t = 1;
			double s = t;
			double zmin = 1.7976931348623155E308;
			int i = 0;
			while( true )
			{
				t = t*(mu-pn*pn)/(k*z8);
				double at = Math.abs(t);
				// The first nu terms are kept unless the sum converges sooner. After that, a term
				// is kept only while it is no larger than the previous one; a growing term ends
				// the sum without being added.
				if( i<nu || !(at>zmin) )
				{
					zmin = at;
					s += t;
					k += 1;
					pn += 2;
					i++;
					if( Math.abs(t/s)>1.1102230246251565e-16 )
						continue;
				}
				return Math.exp(-x)*Math.sqrt(Math.PI/(2*x))*s;
			}
		}
		double ans = 0;
		double z0 = 0.25*x*x;
		double fn = 1;
		double pn = 0;
		double zmn = 1;
		double tox = 2/x;
		// For nu > 0 the loop leaves fn = nu! and pn = −0.5772156649015328 + 1 + 1/2 + … + 1/(nu −
		// 1). Example: nu = 3 gives fn = 6 and pn = −0.5772156649015328 + 1.5.
		if( nu>0 )
		{
			pn = -0.5772156649015328;
			double k = 1;
			for( int i=1; i<nu; i++ )
			{
				pn += 1/k;
				k += 1;
				fn *= k;
			}
			zmn = tox;
			// For order 1 the finite part is simply 1/x, the value the general sum would give.
			if( nu!=1 )
			{
				// t starts at (nu − 1)! and is divided by nu − i each step, so term i is (nu − i −
				// 1)!·(−x²/4)^i / i!, while zmn grows to (2/x)^nu. Both are checked against
				// overflow and return the largest double if they would exceed it.
				double t = fn/nu;
				double kf = 1;
				double s = t;
				double z = -z0;
				double zn = 1;
				for( int i=1; i<nu; i++ )
				{
					t /= (double)(nu-i);
					kf *= (double)i;
					zn *= z;
					double tk = t*zn/kf;
					s += tk;
					if( 1.7976931348623155E308-Math.abs(tk)<Math.abs(s) ||
						(tox>1 && 1.7976931348623155E308/tox<zmn) )
					{
						return 1.7976931348623155E308;
					}
					zmn *= tox;
				}
				s *= 0.5;
				double as = Math.abs(s);
				if( (zmn>1 && 1.7976931348623155E308/zmn<as) ||
					(as>1 && 1.7976931348623155E308/as<zmn) )
				{
					return 1.7976931348623155E308;
				}
				ans = s*zmn;
			}
			else
				ans = 1/x;
		}

		double tlg = 2*Math.log(0.5*x);
		double pk = -0.5772156649015328;
		double pnk;
		double t;
		if( nu==0 )
		{
			pnk = pk;
			t = 1;
		}
		else
		{
			pnk = pn+1.0/nu;
			t = 1/fn;
		}
		// pk and pnk extend running harmonic sums to k and k + nu, and t becomes (x²/4)^k/(k!·(k +
		// nu)!). The loop stops when a term is 2^-53 of the sum.
		double s = (pk+pnk-tlg)*t;
		double k = 1;
		do
		{
			t *= z0/(k*(k+nu));
			pk += 1/k;
			pnk += 1/(k+nu);
			s += (pk+pnk-tlg)*t;
			k += 1;
		}
		while( Math.abs(t/s)>1.1102230246251565e-16 );
		// Dividing by zmn = (2/x)^nu applies (x/2)^nu to the series. Odd orders flip its sign
		// before the finite part is added.
		s = 0.5*s/zmn;
		if( (nu&1)!=0 ) s = -s;
		return ans+s;
	}

	/**
	 * Reads cb's text as a complex number into res's three cells and returns whether it succeeded.
	 * The form cell is 1 for a trailing i, 2 for j and 0 for none. A trailing i or j is removed
	 * for scanning and appended again on every path that removed it, so cb.text ends as it began.
	 * Accepted shapes include a plain number, a number with suffix (3i), a number with a signed
	 * bare suffix (7+i), a number with a signed suffixed number (7+3i), and i or −i alone.
	 */
	static final boolean parseComplex(FormulaEvaluator ev, CellContext cb, CellRange res)
	{
		boolean ok = true;
		CharScanner scan = ev.queue;
		CharBuffer text = cb.text;
		int len = text.size();
		char c = len<=0 ? 0 : text.buffer[len-1];
		// c becomes the form code: 1 for i, 2 for j, and 0 when the text ends in neither or is
		// empty.
		c = c=='i' ? 1 : c=='j' ? (char)2 : 0;
		if( c>0 ) text.dropLast();
		scan.setSource(cb.text);
		scan.skipSpaces();
		if( scan.matchDecimal(1) )
		{
			CellContext[] tmp = res.valueAt(1,3).getRow(0);
			CellContext dst = tmp[0];
			dst.type = 1;
			dst.number = scan.number;
			if( scan.atEnd() )
			{
				// A lone number with the suffix is purely imaginary, so the value moves from the
				// real cell to the imaginary one. Example: 3i becomes 0, 3, 1.
				if( c>0 )
				{
					dst = tmp[1];
					dst.type = 1;
					dst.number = tmp[0].number;
					tmp[0].number = 0;
					dst = tmp[2];
					dst.type = 1;
					dst.number = c;
					text.appendChar(c!=1 ? 'j' : 'i');
					return true;
				}
				else
				{
					// A plain number without suffix gets imaginary part 0 and form 0.
					dst = tmp[1];
					dst.type = 1;
					dst.number = 0;
					dst = tmp[2];
					dst.type = 1;
					dst.number = 0;
					return true;
				}
			}
			if( c>0 )
			{
				// imaginary suffix present, e.g. 7+8i
				scan.skipSpaces();
				char c1 = scan.next();
				// Anything but a sign after the real part is a syntax error. The suffix is
				// restored and the method ends with false.
				if( c1!='+' && c1!='-' )
				{
					text.appendChar(c!=1 ? 'j' : 'i');
				}
				else
				{
					// A sign with nothing after it means an imaginary part of ±1. Example: 7−j
					// becomes 7, −1, 2.
					if( scan.atEnd() )
					{
						dst = tmp[1];
						dst.type = 1;
						dst.number = c1!='+' ? -1 : 1;
						dst = tmp[2];
						dst.type = 1;
						dst.number = c;
						text.appendChar(c!=1 ? 'j' : 'i');
						return true;
					}
					// Steps back so the sign is scanned again as part of the imaginary number.
					// Text left over after that number sets ok to false, but the cells are still
					// filled.
					scan.retreat();
					// e.g. 7+3i
					if( scan.matchDecimal(1) )
					{
						if( !scan.atEnd() ) ok = false;
						dst = tmp[1];
						dst.type = 1;
						dst.number = scan.number;
						dst = tmp[2];
						dst.type = 1;
						dst.number = c;
						text.appendChar(c!=1 ? 'j' : 'i');
						return ok;
					}
					else
					{
						// syntax error
						text.appendChar(c!=1 ? 'j' : 'i');
					}
				}
			}
			else
			{
				// A number followed by more text and no suffix is rejected.
				return false;
			}
		}
		else if( c!=0 )
		{
			// With no leading number, the text must be empty or begin with a sign before the
			// suffix. That gives ±1 as the imaginary part with real part 0.
			char c1 = scan.atEnd() ? (char)0 : scan.next();
			// e.g. "i" or "-i"
			if( c1==0 || c1=='+' || c1=='-' )
			{
				// imaginary part is 1 or -1
				CellContext[] tmp = res.valueAt(1,3).getRow(0);
				CellContext dst = tmp[1];
				dst.type = 1;
				dst.number = c1!='-' ? 1 : -1;
				// if no real part supplied, set to 0
				dst = tmp[0];
				dst.type = 1;
				dst.number = 0;
				dst = tmp[2];
				dst.type = 1;
				dst.number = c;
				text.appendChar(c!=1 ? 'j' : 'i');
				return true;
			}
			else
			{
				// syntax error
				text.appendChar(c!=1 ? 'j' : 'i');
			}

		}
		return false;
	}

	/**
	 * qp[0] is the start order and qp[1] the target order. A continued fraction in −a² gives the
	 * ratio of neighbouring values at qp[0]. Backward recurrence then lowers the order at least
	 * once, until it is within 0.5 of qp[1]. It returns the value reached, scaled so the start
	 * order's value is 1, and writes the reached order to qp[1]. With flag set and a non-negative
	 * target, it stops one order higher if that value is larger in size. Example: start 5, target
	 * 0 ends at order 0 or 1.
	 */
	private final double besselContinuedFraction(double[] qp, double a, boolean flag)
	{
		int neg = qp[0]>=0 ? 0 : 1;
		while( true )
		{
			double pkm2 = 0;
			double qkm2 = 1;
			double pkm1 = a;
			double qkm1 = qp[0]+qp[0];
			double xk = -a*a;
			double yk = qkm1;
			double ans = 1;
			int k = 0;
			double t;
			do
			{
				yk += 2;
				double pk = pkm1*yk + pkm2*xk;
				double qk = qkm1*yk + qkm2*xk;
				pkm2 = pkm1;
				pkm1 = pk;
				qkm2 = qkm1;
				qkm1 = qk;
				double r = qk==0 ? 0 : pk/qk;
				if( r!=0 )
				{
					t = Math.abs((ans-r)/r);
					ans = r;
				}
				else
					t = 1;
				// The fraction stops after 1000 steps or once successive approximations agree to
				// 2^-53.
				if( ++k>1000 || t<1.1102230246251565e-16 ) break;
				// rescale to avoid overflow
				if( Math.abs(pk)>1.4411518807585587E17 )
				{
					pkm2 /= 1.4411518807585587E17;
					pkm1 /= 1.4411518807585587E17;
					qkm2 /= 1.4411518807585587E17;
					qkm1 /= 1.4411518807585587E17;
				}
			}
			while( t>1.1102230246251565e-16 );
			// A negative start order whose ratio is below 0.125 is retried one order lower. neg
			// becomes −1, so the retry always goes on to the recurrence.
			if( neg<=0 || Math.abs(ans)>=0.125 )
			{
				// backward recurrence
				double nflag = qp[1];
				double pkm = 1;
				double pk = 1/ans;
				double kf = qp[0]-1;
				double r = 2*kf;
				double s;
				do
				{
					s = (pk*r-pkm*a)/a;
					pkm = pk;
					pk = s;
					r -= 2;
					kf -= 1;
				}
				while( kf>nflag+0.5 );
				if( flag && nflag>=0 && Math.abs(pkm)>Math.abs(pk) )
				{
					kf += 1;
					s = pkm;
				}
				qp[1] = kf;
				return s;
			}
			neg = -1;
			qp[0] -= 1;
		}
	}

	// Allocate array buffers the first time a Bessel function is used

	private static void allocBuffers(FormulaEvaluator ev)
	{
		// Only doubleBufE is tested, so all five arrays must be created together. Their sizes
		// match the highest index each user reaches: A up to 7, B up to 4, C up to 3, D an order
		// pair, and E one error estimate.
		if( ev.doubleBufE==null )
		{
			ev.doubleBufA = new double[8];
			ev.doubleBufB = new double[5];
			ev.doubleBufC = new double[4];
			ev.doubleBufD = new double[2];
			ev.doubleBufE = new double[1];
		}
	}

	/**
	 * Order-0 second-kind approximation at point n. Up to 5 it uses a rational function in n² plus
	 * 0.6366197723675814·ln(n)·besselJ0Approx(n). Beyond 5 it uses the same p and q0 rational
	 * functions as besselJ0Approx with sin and cos exchanged. Points ≤ 0 return the negative
	 * largest double.
	 */
	private final double besselYApprox(double n)
	{
		if( n<=5 )
		{
			if( n<=0 ) return -1.7976931348623155E308;
			double v = n*n;
			return (((((((15592.436785523576 * v - 1.4663929590397162E07) * v + 5.4352647705187645E09) * v
					- 9.821360657179114E11) * v + 8.75906394395367E13) * v - 3.4662830338472975E15) * v
					+ 4.4273326857256984E16) * v - 1.849508004369867E16) / (((((((v + 1041.2835366425986) * v
					+ 626107.3301371351) * v + 2.6891963339381415E08) * v + 8.640024871039351E10) * v
					+ 2.029796127501056E13) * v + 3.1715775284297505E15) * v + 2.5059625617265306E17)
					+ 0.6366197723675814 * Math.log(n) * besselJ0Approx(n);
		}
		double w = 5/n;
		double z = 25/(n*n);
		double p = ((((((0.0007969367292973471 * z + 0.0828352392107441) * z + 1.2395337164641431) * z
				+ 5.447250030587688) * z + 8.74716500199817) * z + 5.303240382353949) * z + 1.0)
				/ ((((((0.0009244088105588638 * z + 0.08562884743544745) * z + 1.2535274390105895) * z
				+ 5.470977403304172) * z + 8.761908832370697) * z + 5.306052882353947) * z + 1.0);
		double q0 = (((((((-0.011366383889846914 * z - 1.282527186705093) * z - 19.553954425773597) * z
				- 93.20601521237681) * z - 177.68116798048803) * z - 147.07750515495115) * z - 51.41053267665993)
				* z - 6.050143506007284) / (((((((z + 64.31782561181781) * z + 856.4300259769807) * z
				+ 3882.4018360540163) * z + 7240.467741956526) * z + 5930.72701187317) * z + 2062.0933166032787) * z
				+ 242.00574024029143);
		double t = n-0.7853981633974483;
		return (p*Math.sin(t)+w*q0*Math.cos(t)) * 0.7978845608028654 / Math.sqrt(n);
	}

	/**
	 * Order-1 counterpart of besselYApprox. Up to 5 it uses n times a rational function plus
	 * 0.6366197723675814·(besselJ1Approx(n)·ln n − 1/n). Beyond 5 it uses the p and q forms of
	 * besselJ1Approx with sin and cos exchanged. Points ≤ 0 return the negative largest double.
	 */
	private final double besselY1Approx(double n)
	{
		if( n<=5 )
		{
			if( n<=0 ) return -1.7976931348623155E308;
			double w = n * n;
			return n * (((((1.2632047479017804E09 * w - 6.473558763791603E11) * w + 1.1450951154182373E14) * w
					- 8.127702555013251E15) * w + 2.024394757135949E17) * w - 7.788771962659501E17) / ((((((((w
					+ 594.3015923461284) * w + 235564.09294306862) * w + 7.348119444597217E07) * w
					+ 1.8760131610870617E10) * w + 3.882312774962386E12) * w + 6.205577271469538E14) * w
					+ 6.871410873553005E16) * w + 3.9727060811656064E18)
					+ 0.6366197723675814 * ( besselJ1Approx(n) * Math.log(n) - 1/n );
		}
		double w = 5/n;
		double z = w * w;
		double p1 = ((((((0.000762125616208173 * z + 0.07313970569409177) * z + 1.1271960812968493) * z
				+ 5.112079511468076) * z + 8.424045901417724) * z + 5.214515986823615) * z + 1.0)
				/ ((((((0.0005713231280725487 * z + 0.06884559087544954) * z + 1.105142326340617) * z
				+ 5.073863861286014) * z + 8.399855543276042) * z + 5.209828486823618) * z + 1.0);
		double p0 = (((((((0.05108625947501766 * z + 4.982138729512335) * z + 75.82382841325453) * z
				+ 366.77960936015086) * z + 710.8563049989261) * z + 597.4896124006137) * z + 211.68875710057213)
				* z + 25.207020585802372) / (((((((z + 74.23732770356752) * z + 1056.4488603826285) * z
				+ 4986.410583376536) * z + 9562.318924047562) * z + 7997.0416044735075) * z + 2826.1927851763917)
				* z + 336.09360781069836);
		double t = n - 2.3561944901923453;
		return (p1*Math.sin(t) + w*p0*Math.cos(t)) * 0.7978845608028654 / Math.sqrt(n);
	}

	/**
	 * Computes the kind-3 value for integer order n at point x. A negative order uses |n| and
	 * flips the sign when n is odd. Orders 0 and 1 come straight from the approximations, and
	 * higher orders from u = (2a/x)·p1 − p0 for a = 1 … n − 1. Example: n = 3 runs a = 1 to reach
	 * order 2, then a = 2 to reach order 3.
	 */
	private final double besselYn(int n, double x)
	{
		int res = 1;
		if( n<0 )
		{
			n = -n;
			if( (n&1)==1 )
				res = -1;
		}
		if( n==0 )
			return res*besselYApprox(x);
		if( n==1 )
			return res*besselY1Approx(x);
		// Points ≤ 0 return the negative largest double before the recurrence would divide by x.
		if( x<=0 )
			return -1.7976931348623155E308;
		// forward recurrence on the order
		double p0 = besselYApprox(x);
		double p1 = besselY1Approx(x);
		int a = 1;
		double wt = 2*a;
		double u;
		do
		{
			u = wt*p1/x-p0;
			p0 = p1;
			p1 = u;
			wt += 2;
		}
		while( ++a<n );
		return res*u;
	}
}
