/*
 * Evaluates spreadsheet-style financial and date functions: coupon schedules, accrued interest,
 * depreciation, bond prices, yields and durations, discount securities, treasury bills and month
 * arithmetic. Each instance dispatches on its opcode in evaluateAt. Each branch evaluates its
 * arguments through the FormulaEvaluator, reads them starting at ev.top and following prev links,
 * validates them, and overwrites ev.top with a number or with error 6. Dates and intermediate
 * values pass through shared evaluator fields: colTokens usually holds settlement, refTokens
 * maturity, resultType the coupon frequency and opValue the day-count basis, while the static date
 * helpers overwrite the scratch, key and text dates. Because the helpers read and rewrite these
 * fields, prepare must run before presentValue or solveYield, and checkDateArgs before the coupon
 * helpers it feeds.
 */
package formula2;

import com.mirafen.util.DateTimeValue;

public class FinancialFunction extends FormulaFunction
{
	/**
	 * Selects the branch of evaluateAt's switch; the no-argument constructor assigns 0 through 34,
	 * and any other value makes evaluateAt return without touching ev.top.
	 */
	byte opcode;
	
	/**
	 * Builds one instance for each opcode, pairing it with its function name and its minimum and
	 * maximum argument counts, and sets flags to 4128 on each; this constructor keeps no reference
	 * to the instances it creates.
	 */
	FinancialFunction()
	{
	(new FinancialFunction((byte)0,"Accrint",6,7)).flags=4128;
	(new FinancialFunction((byte)1,"Accrintm",3,5)).flags=4128;
	(new FinancialFunction((byte)2,"Amordegrc",6,7)).flags=4128;
	(new FinancialFunction((byte)3,"Amorlinc",6,7)).flags=4128;
	(new FinancialFunction((byte)4,"Coupdaybs",3,4)).flags=4128;
	(new FinancialFunction((byte)5,"Coupdays",3,4)).flags=4128;
	(new FinancialFunction((byte)6,"Coupdaysnc",3,4)).flags=4128;
	(new FinancialFunction((byte)7,"Coupncd",3,4)).flags=4128;
	(new FinancialFunction((byte)8,"Coupnum",3,4)).flags=4128;
	(new FinancialFunction((byte)9,"Couppcd",3,4)).flags=4128;
	(new FinancialFunction((byte)10,"Cumipmt",6,6)).flags=4128;
	(new FinancialFunction((byte)11,"Cumprinc",6,6)).flags=4128;
	(new FinancialFunction((byte)12,"Disc",4,5)).flags=4128;
	(new FinancialFunction((byte)13,"Duration",5,6)).flags=4128;
	(new FinancialFunction((byte)14,"Effect",2,2)).flags=4128;
	(new FinancialFunction((byte)15,"Intrate",4,5)).flags=4128;
	(new FinancialFunction((byte)16,"Mduration",5,6)).flags=4128;
	(new FinancialFunction((byte)17,"Nominal",2,2)).flags=4128;
	(new FinancialFunction((byte)18,"Oddfprice",8,9)).flags=4128;
	(new FinancialFunction((byte)19,"Oddfyield",8,9)).flags=4128;
	(new FinancialFunction((byte)20,"Oddlprice",7,8)).flags=4128;
	(new FinancialFunction((byte)21,"Oddlyield",7,8)).flags=4128;
	(new FinancialFunction((byte)22,"Price",6,7)).flags=4128;
	(new FinancialFunction((byte)23,"Pricedisc",4,5)).flags=4128;
	(new FinancialFunction((byte)24,"Pricemat",5,6)).flags=4128;
	(new FinancialFunction((byte)25,"Received",4,5)).flags=4128;
	(new FinancialFunction((byte)26,"Tbilleq",3,3)).flags=4128;
	(new FinancialFunction((byte)27,"Tbillprice",3,3)).flags=4128;
	(new FinancialFunction((byte)28,"Tbillyield",3,3)).flags=4128;
	(new FinancialFunction((byte)29,"Yield",6,7)).flags=4128;
	(new FinancialFunction((byte)30,"Yielddisc",4,5)).flags=4128;
	(new FinancialFunction((byte)31,"Yieldmat",5,6)).flags=4128;
	(new FinancialFunction((byte)32,"Edate",2,2)).flags=4128;
	(new FinancialFunction((byte)33,"Eomonth",2,2)).flags=4128;
	(new FinancialFunction((byte)34,"YearFrac",2,3)).flags=4128;
	
	}
	
	// Create a formula function
	//Constructor
	public FinancialFunction(byte opcode,String name,int minArgs,int maxArgs)
	{
	// The argument bounds come from the table in the no-argument constructor, for example 6 and 7
	// for Accrint, where the seventh argument is the optional basis.
	super(name,true,0xFF,minArgs,maxArgs);
	this.opcode=opcode;
	}
	
	/** check args: settlement, maturity, frequency and optional basis */
	
	private boolean checkDateArgs(FormulaEvaluator ev,int argCount)
	{
	// Evaluates every argument first and returns false without touching ev.top if that fails. The
	// arguments are settlement, maturity, coupon frequency and an optional fourth basis.
	if (ev.evalArgs(argCount)?true:false)
		{
		CellRange top=ev.top;
		CellRange op=top;
		
		int d1=(int)op.numberValue();
		op=op.prev;  // operand 1
		
		int d2=(int)op.numberValue();
		op=op.prev;  // operand 2
		
		// Frequency and basis are stored in ev.resultType and ev.opValue, where the coupon helpers
		// that evaluateAt calls next read them; basis defaults to 0 when only three arguments are
		// given.
		ev.resultType=(int)op.numberValue();
		ev.opValue=(argCount!=4)?0:(int)((op=op.prev).numberValue()); // operand 3;
		
		// Settlement and maturity are decoded into ev.colTokens and ev.refTokens. Frequency must
		// be 1, 2 or 4 and basis 0 to 4, and settlement must be a positive serial strictly before
		// maturity; otherwise ev.top becomes error 6.
		if (   (!ev.colTokens.setSerialAndDate(d1,0))         // operand 1
		    || (!ev.refTokens.setSerialAndDate(d2,0))         // operand 2
			|| ((ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)) // operand 3
			|| (ev.opValue<0) || (ev.opValue>4)             // operand 4 
			|| (d1>=d2)           // cross-operands
			|| (d1<1))            
			{
			top.setError((short)6);
			return(false);
			}
		return(true);	
		}
	return(false);
	}

/**
 * Counts days from the coupon date on or before settlement, which alignDate writes into k, up to
 * settlement. Bases 0 and 4 use a 30/360 count, with basis 4 passing true to daysBetween360; other
 * bases subtract serials.
 */
private static double daysBetween(DateTimeValue settlement,DateTimeValue maturity,int resultType,int opValue,DateTimeValue k)
	{
	double u;
	
	alignDate(settlement,maturity,resultType,k);
	if ((opValue==0) || (opValue==4))
		{
		// The settlement day is captured before the 30/360 count, for the annual basis 0
		// adjustment below.
		short day=settlement.day;

		u=FuncCallNode.daysBetween360(k,settlement,opValue==4);
		// With basis 0, annual coupons, a maturity on or after 28 February and settlement on a
		// 31st, one day is added; a negative count is clamped to zero.
		if (opValue==0 && resultType==1 && maturity.month==2 && maturity.day>=28 && day==31)
			u++;
		if (u<0) u=0;
		}
	else u=settlement.serial-k.serial;
	return(u);
	}

/**
 * Gives the length in days of the coupon period holding settlement. Basis 1 measures the actual
 * gap between the next coupon date from advance and the previous one from alignDate. Basis 3 uses
 * 365/frequency and every other basis 360/frequency, so semiannual coupons give 182.5 or 180.
 */
private static double daysPerPeriod(DateTimeValue settlement,DateTimeValue maturity,int resultType,int opValue,DateTimeValue k)
	{
	double u;
	
	if (opValue==1)
		{
		advance(settlement,maturity,resultType,opValue,k); 
		// The next coupon serial is saved because alignDate then overwrites the same k with the
		// previous coupon date.
		u=k.serial;
		alignDate(settlement,maturity,resultType,k);
		u-=k.serial;
		}
	else if (opValue==3) u=365.0/(double)resultType;
	else u=360.0/(double)resultType;	
	return(u);
	}
	
/**
 * Gives days from settlement to the next coupon date. For bases 0 and 4 it is the nominal 30/360
 * period minus the accrued days, so semiannual coupons with 30 accrued days give 180 - 30 = 150.
 * Other bases take the actual serial difference to the date that advance finds.
 */
private static double daysRemaining(DateTimeValue settlement,DateTimeValue maturity,int resultType,int opValue,DateTimeValue k)
	{
	double u;
	if ((opValue==0) || (opValue==4))
		{
		u=daysBetween(settlement,maturity,resultType,opValue,k);
		u=daysPerPeriod(settlement,maturity,resultType,opValue,k)-u;
		}
	else 
		{
		advance(settlement,maturity,resultType,opValue,k);
		u=k.serial-settlement.serial;
		}
	return(u);
	}
	
/**
 * Writes into k the coupon date after the one alignDate finds for k1, by adding 12/resultType
 * months with a year carry; a semiannual step from November lands in May of the next year.
 */
private static void advance(DateTimeValue k1,DateTimeValue maturity,int resultType,int opValue,DateTimeValue k)
	{
	alignDate(k1,maturity,resultType,k);
	k.month+=12/resultType;
	if (k.month>12) { k.year++; k.month-=12; }
	k.calcSerial();
	DateTimeValue.daysInMonth(k.month,k.year);
	// The day is reset to maturity's day and cut to the length of k's month. When maturity is the
	// last day of its month, k moves to the last day of its own month, so end-of-month schedules
	// stay at month end.
	k.day=maturity.day;
	short t=DateTimeValue.daysInMonth(maturity.month,maturity.year);
	short t2=DateTimeValue.daysInMonth(k.month,k.year);
	if ((maturity.day==t) || k.day>t2) k.day=t2;
	if (k.day>t2) k.day=t2;
	k.calcSerial();
	}
	
private final static double monthsBetween(DateTimeValue settlement,DateTimeValue maturity,int resultType,DateTimeValue k)
	{          // Return the number of coupon periods between the aligned coupon date and maturity
	// Counts whole coupon periods from the coupon date on or before settlement to maturity with
	// integer arithmetic, leaving that date in k: a previous coupon on 15 January 2020, maturity
	// 15 July 2022 and frequency 2 give 30 months, and 30*2/12 = 5.
	alignDate(settlement,maturity,resultType,k);
	return((12*(maturity.year-k.year)+(maturity.month-k.month))*resultType/12);
	}

// Set k to the last coupon date on or before the settlement date
private static void alignDate(DateTimeValue settlement,DateTimeValue maturity,int resultType,DateTimeValue k)
	{
	// Starts from maturity's month and day in settlement's year and steps back one year if that
	// date is after settlement, so k begins at an anniversary of maturity no later than
	// settlement.
	k.year=settlement.year;
	k.month=maturity.month;
	k.day=maturity.day;
	k.calcSerial();
	if (k.serial>settlement.serial) k.year--;
	// Whole periods from that anniversary to settlement's month, rounded down, are added in one
	// jump. Maturity 15 November, settlement 1 June 2021 and frequency 2 give 15 November 2020, 7
	// months and 1 period, hence 15 May 2021.
	int periods=(settlement.month-k.month+12*(settlement.year-k.year))*resultType/12;

	k.month+=12*periods/resultType; if (k.month>12) { k.year++; k.month-=12; }
	k.calcSerial();
	short lastDay=DateTimeValue.daysInMonth(maturity.month,maturity.year);
	short daysInMonth;
	// Each pass sets the day to month end when maturity falls at month end or when the day
	// overflows the month. It steps back one period if settlement falls earlier in the same month,
	// and stops once k's serial is not after settlement; otherwise it steps back a period and
	// retries.
	while (true)
		{
		daysInMonth=DateTimeValue.daysInMonth(k.month,k.year);
		if (maturity.day==lastDay || k.day>daysInMonth)
			k.day=daysInMonth;
		if (settlement.month==k.month && settlement.year==k.year && settlement.day<k.day)
				{
				k.month-=12/resultType;
				if (k.month<1) { k.year--; k.month+=12; }
				k.day=maturity.day;
				continue;
				}
		if (k.day>daysInMonth) k.day=daysInMonth;
		k.calcSerial();
		if (!(k.serial>settlement.serial))
				{
				k.calcSerial();
				return;
				}
		k.month-=12/resultType;
		if (k.month<=0) { k.year--; k.month+=12; }
		k.day=maturity.day;
		k.calcSerial();
		}
	}

/**
 * Computes Macaulay duration for a bond redeeming at 100 from the settlement, maturity, frequency
 * and basis the caller stored in ev. Each coupon of 100*couponRate/frequency and the redemption
 * are discounted at yield/frequency per period; u sums the discounted values and co sums them
 * weighted by their time in periods.
 */
private double macaulayDuration(FormulaEvaluator ev,double couponRate,double yield)
	{
	double u,v,t,d,co;
	int payments;
	
	payments=(int)monthsBetween(ev.colTokens,ev.refTokens,ev.resultType,ev.scratchTokens);
	// v is the fraction of a period until the next coupon, so the p-th remaining coupon is p+v
	// periods away and the redemption sits at payments-1+v, the time of the last coupon.
	v=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens)/daysPerPeriod(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
	t=payments-1+v;
	u=100.0/Math.pow(1.0+yield/(double)ev.resultType,t);
	co=u*t;
	for (int p=0;p<payments;p++)
		{
		t=p+v;
		d=100.0*couponRate/((double)ev.resultType*Math.pow(1.0+yield/(double)ev.resultType,t));
		u+=d;
		co+=d*t;
		}
	// Dividing the weighted sum by the price gives duration in periods, and dividing again by the
	// frequency converts it to years.
	return(co/u/(double)ev.resultType);
	}

/**
 * Evaluates a start serial and a month offset for Edate and Eomonth and writes the shifted date
 * into target, returning true. It returns false when evaluation fails, and for unusable dates or
 * results it also sets error 6 on ev.top. The day is kept unless the new month is shorter, so 31
 * January 2021 plus 1 gives 28 February 2021.
 */
private static boolean addMonths(FormulaEvaluator ev,DateTimeValue target)
	{
	int serial,months;
	if (ev.evalArgs(2)?true:false)
		{
		CellRange op=ev.top;
		serial=(int)op.numberValue();
		months=(int)op.prev.numberValue();
		if (target.setSerialAndDate(serial,0))
			{
			// A decoded day of 0 becomes the last day of the preceding month before any months are
			// added.
			if (target.day==0)
				{
				target.month--;
				if (target.month<=0) { target.month+=12; target.year--; }
				target.day=DateTimeValue.daysInMonth(target.month,target.year);
				}
			// t is the target month counted from January of the start year; zero or negative
			// values fall in earlier years.
			int t=target.month+months;
			if (t<=0)
				{
				// A non-positive t is rejected once -t reaches 12*(year-1900)+month. Otherwise the
				// month stays non-positive and the loop below borrows years, so March with -5
				// gives t = -2 and then October of the previous year.
				if (-t>=12*(target.year-1900)+target.month)
					{
					op.setError((short)6);
					return(false);
					}
				target.month=(short)t;
				}
			if (t>0)
				{
				// A positive t carries whole years: t = 14 gives one extra year and month
				// (14-1)%12+1 = 2, February. Years past 9999 give error 6.
				int u=target.year+(t-1)/12;
				target.month=(short)((t-1)%12+1);
				if (u>9999)
					{
					op.setError((short)6);
					return(false);
					}
				target.year=(short)u;
				}
			while (target.month<1)
				{
				target.year--;
				target.month+=12;
				}
			t=(int)(DateTimeValue.daysInMonth(target.month,target.year));
			if (target.day>t) target.day=(short)t;
			// A false result from calcSerial falls through to error 6.
			if (target.calcSerial())
				{
				return(true);
				}
			}
		op.setError((short)6);		
		}
	return(false);
	}

//Evaluate
public final void evaluateAt(FormulaEvaluator ev,int argCount)
  {
  	{
	// yf stays 0 for Cumipmt and becomes 1 when Cumprinc falls through into the shared branch.
	int yf=0;
	// Each branch evaluates its own arguments, so argCount is only the number received; a failed
	// evaluation returns at once, leaving ev.top as the evaluator left it.
	switch (opcode)
		{
		case 0:   // Accrint
			{
			// Accrint evaluates only issue, first interest date, settlement and rate up front.
			// Par, frequency and basis are evaluated one at a time below, and a failure there is
			// handed to ev.propagateError.
			if (ev.evalArgs(4)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int issue=(int)op.numberValue();
			op=op.prev;
			
			int first=(int)op.numberValue();
			op=op.prev;
			
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			// Issue, first interest date and settlement go into ev.rowTokens, ev.nameTokens and
			// ev.colTokens, and issue must come before settlement.
			if (   (!ev.rowTokens.setSerialAndDate(issue,0))
				|| (!ev.nameTokens.setSerialAndDate(first,0))
				|| (!ev.colTokens.setSerialAndDate(settlement,0))
				|| (issue>=settlement))
				{
				top.setError((short)6);
				return;
				}
			double rate=op.numberValue();
			op=op.prev;
			
			double par=1000.0;
			// A par operand of type 0 keeps the default of 1000. Frequency is always read, and
			// basis only when seven arguments were passed.
			if (op.type!=0)
				{
				if (!op.evalValue(ev)) { ev.propagateError(argCount); return; }
				par=op.numberValue();
				}
			op=op.prev;
			if (!op.evalValue(ev)) { ev.propagateError(argCount); return; }
			int frequency=(int)op.numberValue();
			
			int basis=0;
			if (argCount==7)
				{
				op=op.prev;
				if (!op.evalValue(ev)) { ev.propagateError(argCount); return; }
				basis=(int)op.numberValue();
				}
			if (	   (rate<=0.0)
					|| (par<=0.0)
					|| (basis<0) || (basis>4)
					|| (frequency!=1)&&(frequency!=2)&&(frequency!=4))
				{
				top.setError((short)6);
				return;
				}
			// ev.refTokens becomes the reference date for the coupon schedule: the first interest
			// date when it is after settlement, otherwise its month and day in the year after
			// settlement, with 29 February moved to the 28th in a non-leap year. 1900 counts as a
			// leap year in every leap test in this file.
			if (ev.nameTokens.serial>ev.colTokens.serial) ev.refTokens.setSerialAndDate((int)(ev.nameTokens.serial),0);
			else 
				{
				ev.refTokens.year=(short)(ev.colTokens.year+1);
				ev.refTokens.month=ev.nameTokens.month;
				ev.refTokens.day=ev.nameTokens.day;
				short t=ev.refTokens.year;
				if (((t&3)!=0) || (t%100==0) && (t%400!=0) && (t!=1900))
					if (ev.refTokens.month ==2 && ev.refTokens.day==29) ev.refTokens.day--;
				ev.refTokens.calcSerial();
				}
			double u=0;
			// Walks coupon periods from issue toward settlement, adding each period's remaining
			// fraction. advance writes the next date into ev.keyTokens, and the two evaluator
			// fields are swapped so rowTokens holds that date on the next pass.
			while (ev.rowTokens.serial<ev.colTokens.serial)
				{
				u+=daysRemaining(ev.rowTokens,ev.refTokens,frequency,basis,ev.scratchTokens)/daysPerPeriod(ev.rowTokens,ev.refTokens,frequency,basis,ev.scratchTokens);
				advance(ev.rowTokens,ev.refTokens,frequency,basis,ev.keyTokens);
				DateTimeValue t=ev.keyTokens;
				ev.keyTokens=ev.rowTokens;
				ev.rowTokens=t;
				}
			// If the last step passed settlement, the fraction still to run from settlement to
			// that coupon date is subtracted, leaving only accrued periods, which are then scaled
			// by par*rate/frequency.
			if (ev.rowTokens.serial>ev.colTokens.serial)
				u-=daysRemaining(ev.colTokens,ev.refTokens,frequency,basis,ev.scratchTokens)/daysPerPeriod(ev.colTokens,ev.refTokens,frequency,basis,ev.scratchTokens);
			u=par*rate*u/(double)frequency;
			top.type=1;
			top.number=u;
			return;
			}
			
		case 1:  // Accrintm
			{
			// Returns the accrued interest for a security that pays interest at maturity.
			if (ev.evalArgs(3)?false:true) return;
			// Accrintm needs only issue, settlement and rate. Par, defaulting to 1000, and basis,
			// defaulting to 0, are evaluated only when passed.
			CellRange top=ev.top;
			CellRange op=top;
			int issue=(int)op.numberValue();
			op=op.prev;
			
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			if (   (!ev.rowTokens.setSerialAndDate(issue,0))
					|| (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (issue>=settlement))
				{
				top.setError((short)6);
				return;
				}
			double rate=op.numberValue();
			op=op.prev;

			double par=1000.0;
			int basis=0;
			if (argCount>3)
				{
				if (op.type!=0)
					{
					if (!op.evalValue(ev)) { ev.propagateError(argCount); return; }
					par=op.numberValue();
					}
				op=op.prev;
				if (argCount>4)
					{
					if (!op.evalValue(ev)) { ev.propagateError(argCount); return; }
					basis=(int)op.numberValue();
				}
			}
			if ((rate<=0.0) || (par<=0.0) || (basis<0) || (basis>4))
				{
				top.setError((short)6);
				return;
				}
			// Interest is par*rate times the year fraction from issue to settlement, so 1000 at
			// 10% over half a year gives 50.
			double u=par*rate*yearFrac(basis,ev.rowTokens,ev.colTokens);
			top.type=1;
			top.number=u; 
			}
			return;
		case 2:  // Amordegrc
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			double cost=op.numberValue();
			op=op.prev;
			
			int purchased=(int)op.numberValue();
			op=op.prev;

			int firstPeriod=(int)op.numberValue();
			op=op.prev;

			double salvageValue=op.numberValue();
			op=op.prev;
			
			int period=(int)op.numberValue();
			op=op.prev;

			double rate=op.numberValue();
			// life is the asset life in years implied by the rate; a rate of 0.15 gives 6.67.
			double life=1.0/rate;
			op=op.prev;
			
			ev.opValue=(int)op.numberValue();
			
			// Basis 2 is rejected, as is a life below 3 years or strictly between 4 and 5, and the
			// purchase date must precede the end of the first period.
			if (   (!ev.colTokens.setSerialAndDate(purchased,0))
					|| (!ev.refTokens.setSerialAndDate(firstPeriod,0))
					|| (period<0)
					|| (rate<0)
					|| (salvageValue<0)
					|| (cost<=0)
					|| (ev.opValue<0) 
					|| (ev.opValue==2) 
					|| (ev.opValue>4)
					|| ((life<3.0)||(life>4.0))&&(life<5.0)
					|| (purchased>=firstPeriod))
				{
				top.setError((short)6);
				return;
				}
			// depreciation coefficient depends on the asset life
			double coefficient=(life>4.0)?((life>6.0)?2.5:2.0):1.5;
			// The coefficient is 1.5 for a life up to 4 years, 2.0 up to 6 and 2.5 beyond. y is
			// the first period's share of a year; with basis 1 the actual days are divided by 366
			// when the purchase year is a leap year and by 365 otherwise.
			double y=yearFrac(ev.opValue,ev.colTokens,ev.refTokens);
			if (ev.opValue==1)    // actual/actual
				{
				short yr=ev.colTokens.year;
				y=(firstPeriod-purchased)/((((yr&3)==0)&&((yr%100!=0)||(yr%400==0)||(yr==1900)))?366.0:365.0);
				}
			int lifePeriods=(int)life;
			int p=0;
			double depreciation,r;
			// Each pass depreciates the remaining cost by cost*rate*coefficient, scaled by y in
			// period 0 and rounded to a whole number. The second-to-last life period takes half
			// the remaining cost and the last takes all of it. With cost 2400, rate 0.15 and y
			// 0.5, period 0 gives 450, then 1950*0.375 = 731.25 rounds to 731.
			while (true)
				{
				r=cost*rate*((p!=0)?1.0:y)*coefficient;
				if (p==lifePeriods-1) r=0.5*cost;
				else if (p==lifePeriods) r=cost;
				depreciation=Math.round(r);
				// Once the remaining cost is below salvage, the result is 0 for this period and
				// every later one.
				if (cost<salvageValue) 
					{
					depreciation=0;
					break;
					}
				cost-=depreciation;
				if (p==period) break;
				p++;
				}
			top.type=1;
			top.number=depreciation; 
			}
			return;
		case 3:  // Amorlinc
			{							
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			double cost=op.numberValue();
			op=op.prev;
			
			int purchased=(int)op.numberValue();
			op=op.prev;

			int firstPeriod=(int)op.numberValue();
			op=op.prev;

			double salvageValue=op.numberValue();
			op=op.prev;
			
			int period=(int)op.numberValue();
			op=op.prev;

			double rate=op.numberValue();
			op=op.prev;
			
			ev.opValue=(int)op.numberValue();
			
			if (   (!ev.colTokens.setSerialAndDate(purchased,0))
					|| (!ev.refTokens.setSerialAndDate(firstPeriod,0))
					|| (period<0)
					|| (rate<0)
					|| (salvageValue<0)
					|| (cost<=0)
					|| (ev.opValue<0) 
					|| (ev.opValue==2) 
					|| (ev.opValue>4)
					|| (purchased>=firstPeriod))
				{
				top.setError((short)6);
				return;
				}
			double bookValue=cost;
			double y=yearFrac(ev.opValue,ev.colTokens,ev.refTokens);
			if (ev.opValue==1)    // actual/actual
				{
				short yr=ev.colTokens.year;
				y=(firstPeriod-purchased)/((((yr&3)==0)&&((yr%100!=0)||(yr%400==0)||(yr==1900)))?366.0:365.0);
				}
			int p=0;
			double depreciation;
			// Straight line: each period removes cost*rate from the book value, with period 0
			// scaled by y. The period that would fall below salvage is cut by the shortfall, and
			// later periods give 0. Cost 1000, rate 0.3, y 0.5 and salvage 100 give 150, 300, 300,
			// then 150.
			while (true)
				{
				depreciation=cost*rate*((p!=0)?1.0:y);
				bookValue-=depreciation;
				if (bookValue<salvageValue) depreciation-=salvageValue-bookValue;
				if (depreciation<=0.0)
					{
					depreciation=0.0;
					break;
					}
				if (p==period) break;
				p++;
				}
			top.type=1;
			top.number=depreciation; 
			}
			return;
		case 4:   // Coupdaybs
			{
			// Coupdaybs returns the days accrued from the previous coupon to settlement, using the
			// dates, frequency and basis that checkDateArgs loaded into ev.
			if (checkDateArgs(ev,argCount))
				{
				CellRange op=ev.top;
				double d=daysBetween(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
				op.type=1;
				op.number=d;
				}
			}
		return;
		case 5:   // Coupdays
			{
			// Coupdays returns the length of the coupon period that contains settlement.
			if (checkDateArgs(ev,argCount))
				{
				CellRange op=ev.top;
				double d=daysPerPeriod(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
				op.type=1;
				op.number=d;
				}
			}
		return;
		case 6:   // Coupdaysnc
			{
			// Coupdaysnc returns the days from settlement to the next coupon date.
			if (checkDateArgs(ev,argCount))
				{
				CellRange op=ev.top;
				double d=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
				op.type=1;
				op.number=d;
				}
			} 
		return;
		case 7:   // coupncd
			{
			if (checkDateArgs(ev,argCount))
				{
				// Coupncd returns the serial of the coupon date after settlement, which advance
				// leaves in ev.scratchTokens.
				advance(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
				CellRange op=ev.top;
				double d=ev.scratchTokens.serial;
				op.type=1;
				op.number=d;
				}
			}
		return;
		case 8:   // Coupnum
			{
			if (checkDateArgs(ev,argCount))
				{
				CellRange op=ev.top;
				// Coupnum returns the number of coupons still payable, counted by monthsBetween.
				double d=monthsBetween(ev.colTokens,ev.refTokens,ev.resultType,ev.scratchTokens);
				op.type=1;
				op.number=d;
				}
			}
		return;
		case 9:   // Couppcd
			{
			if (checkDateArgs(ev,argCount))
				{
				// Couppcd returns the serial of the coupon date on or before settlement.
				alignDate(ev.colTokens,ev.refTokens,ev.resultType,ev.scratchTokens);
				CellRange op=ev.top;
				double d=ev.scratchTokens.serial;
				op.type=1;
				op.number=d;
				}
			}
		return;
		// Cumprinc increments yf and falls into the Cumipmt code, which differs only in which part
		// of each payment it sums.
		case 11: yf++;
		case 10: 	{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			// The arguments are rate, number of periods, present value, first and last period to
			// sum, and payment timing; timing 1 makes period 1's interest 0.
			double rate=op.numberValue();
			op=op.prev;
			
			int numPeriods=(int)op.numberValue();
			op=op.prev;
			
			double presentValue=op.numberValue();
			op=op.prev;
			
			int p1=(int)op.numberValue();
			op=op.prev;
			
			int p2=(int)op.numberValue();
			op=op.prev;
			
			int paymentTiming=(int)op.numberValue();
			
			if (   (rate<=0)||(presentValue<=0)||(numPeriods<=0)
				|| (paymentTiming!=0)&&(paymentTiming!=1)
				|| (ev.opValue<0) || (ev.opValue>4)
				|| (p1<1) || (p2<p1) || (p2>numPeriods))
				{
				top.setError((short)6);
				return;				
				}
			// FuncCallNode.payment writes the fixed per-period payment into top; a type of 4
			// afterwards ends evaluation and leaves top as payment set it.
			FuncCallNode.payment(top,rate,numPeriods,presentValue,null,paymentTiming==1);
			if (top.type==4) return;
			double cumulative=top.number;
			double cp=0;
			// Replays the schedule from period 1. Interest is -balance*rate, or 0 in period 1 when
			// timing is 1, and principal is the payment minus that interest, which is added to the
			// balance. Periods p1 through p2 contribute principal for Cumprinc or interest for
			// Cumipmt.
			for (int p=1;p<=p2;p++)
				{
				double p3=(paymentTiming==1 && p==1)?0:-presentValue*rate;
				double p4=cumulative-p3;
				presentValue+=p4;
				if (p>=p1) 
					{
					if (yf!=0) cp+=p4;
					else cp+=p3;
					}
				}
			top.type=1;
			top.number=cp;
			return;
			}
		case 12:  //disc
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double price=op.numberValue();
			op=op.prev;
			double redemption=op.numberValue();
			int basis=(argCount==5)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					||(!ev.refTokens.setSerialAndDate(maturity,0))
					|| (price<=0) || (redemption<=0)
					|| (basis<0) || (basis>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			double y=yearFrac(basis,ev.colTokens,ev.refTokens);
			// The discount rate is the shortfall per unit of redemption per year: price 97.975 and
			// redemption 100 over half a year give 2.025/50 = 0.0405.
			double disc=(redemption-price)/(redemption*y);
			top.type=1;
			top.number=disc;
			}
		return;
		case 13: // duration
			{
			if (ev.evalArgs(argCount)?false:true) return; 
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double coupon=op.numberValue();
			op=op.prev;
			double yield=op.numberValue();
			op=op.prev;
			// Duration stores frequency and basis in ev.resultType and ev.opValue, where
			// macaulayDuration and its date helpers read them.
			ev.resultType=(int)op.numberValue();
			ev.opValue=(argCount==6)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					||(!ev.refTokens.setSerialAndDate(maturity,0))
					|| (coupon<0) || (yield<0) 
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			double duration=macaulayDuration(ev,coupon,yield);
			top.type=1;
			top.number=duration;
			}
		return;
		case 14:  // effect
			{
				if (ev.evalArgs(2)?false:true) return;
				CellRange top=ev.top;
				CellRange op=top;
				double nominate=op.numberValue();
				op=op.prev;
				int npery=(int)op.numberValue();
				if ((nominate<=0) || (npery<1))
					{
					top.setError((short)6);
					return;
					}
				// Compounds the nominal rate over npery periods: 5.25% quarterly gives 1.013125^4
				// - 1, about 0.05354.
				double effect=Math.pow(1+nominate/(double)npery,(double)npery)-1.0;
				top.type=1;
				top.number=effect;
			}
		return;
		case 15: // intrate
		case 30: // yielddisc
			{
			if (ev.evalArgs(argCount)?false:true) return; 
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double investment=op.numberValue();
			op=op.prev;
			double redemption=op.numberValue();
			int basis=(argCount==5)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					||(!ev.refTokens.setSerialAndDate(maturity,0))
					|| (investment<=0) || (redemption<=0)
					|| (basis<0) || (basis>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// Intrate and Yielddisc share this formula, the gain per unit paid per year: 1,000,000
			// returning 1,014,420 over 0.25 years gives 14420/250000 = 0.05768.
			double intrate=(redemption-investment)/(investment*yearFrac(basis,ev.colTokens,ev.refTokens));
			top.type=1;
			top.number=intrate;
			}
		return;
		case 16: // mduration      
			{
			if (ev.evalArgs(argCount)?false:true) return; 
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double coupon=op.numberValue();
			op=op.prev;
			double yield=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			ev.opValue=(argCount==6)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					||(!ev.refTokens.setSerialAndDate(maturity,0))
					|| (coupon<0) || (yield<0) 
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			double duration=macaulayDuration(ev,coupon,yield);
			// Modified duration divides Macaulay duration by one plus the per-period yield.
			duration/=1.0+yield/(double)ev.resultType;						
			top.type=1;
			top.number=duration;
			}
		return;
		case 17: // nominal
			{
			if (ev.evalArgs(2)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			double effect=op.numberValue();
			op=op.prev;
			double npery=op.numberValue();
			if ((effect<=0) || (npery<1))
				{
				top.setError((short)6);
				return;
				}
			// Inverts Effect: npery times the npery-th root of 1+effect minus 1; npery stays a
			// double here, while Effect truncates it to an int.
			double nominal=npery*(Math.pow(effect+1.0,1.0/npery)-1.0);
			top.type=1;
			top.number=nominal;
			}
		return;
		case 18: //oddfprice
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			int issue=(int)op.numberValue();
			op=op.prev;
			
			int firstCoupon=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			double yield=op.numberValue();
			op=op.prev;
			
			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==9)?(int)(((op=op.prev).numberValue())):0; // read operand			
			// Settlement, maturity, issue and first coupon go into colTokens, refTokens, rowTokens
			// and nameTokens. Issue may equal settlement, but settlement must precede the first
			// coupon, which must precede maturity.
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.rowTokens.setSerialAndDate(issue,0))
					|| (!ev.nameTokens.setSerialAndDate(firstCoupon,0))
					|| (rate<0) || (yield<0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (issue>settlement)
					|| (settlement>=firstCoupon)
					|| (firstCoupon>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// prepare with timing 1 sets ev.opIndex, ev.opCount and ev.scratchU from the
			// first-coupon schedule, and presentValue discounts with them.
			prepare(ev,1);
			double u=presentValue(ev,rate,yield,redemption,1);
			top.type=1;
			top.number=u;
			}
		return;
		case 19: //oddfyield
			{						
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			int issue=(int)op.numberValue();
			op=op.prev;
			
			int firstCoupon=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			double price=op.numberValue();
			op=op.prev;

			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==9)?(int)(((op=op.prev).numberValue())):0; // read operand			
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.rowTokens.setSerialAndDate(issue,0))
					|| (!ev.nameTokens.setSerialAndDate(firstCoupon,0))
					|| (rate<0) || (price<=0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (issue>settlement)
					|| (settlement>=firstCoupon)
					|| (firstCoupon>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// Same setup as Oddfprice, but solveYield searches for the yield whose present value
			// matches the given price.
			prepare(ev,1);
			double u=solveYield(ev,rate,price,redemption,1);
			top.type=1;
			top.number=u;
			}
		return;
		case 20: // oddlprice
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			int issue=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			double yield=op.numberValue();
			op=op.prev;
			
			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==7)?(int)(((op=op.prev).numberValue())):0; // read operand			
			// The third argument, stored in ev.nameTokens, anchors the schedule that bondValue
			// walks to maturity; it may equal settlement but must not follow it.
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.nameTokens.setSerialAndDate(issue,0))
					|| (rate<0) || (yield<0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (issue>settlement)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// Timing 0 asks bondValue for a price, with rate as the coupon and yield as the
			// discount rate.
			double u=bondValue(ev,0,redemption,rate,yield);
			top.type=1;
			top.number=u;
			}
		return;				
		case 21:  //oddlyield
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			int issue=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			double price=op.numberValue();
			op=op.prev;
			
			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==8)?(int)(((op=op.prev).numberValue())):0; // read operand			
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.nameTokens.setSerialAndDate(issue,0))
					|| (rate<0) || (price<=0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (issue>settlement)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}						
			// Timing 1 passes the price where Oddlprice passes the yield, and bondValue returns a
			// yield.
			double u=bondValue(ev,1,redemption,rate,price);
			top.type=1;
			top.number=u;
			}
		return;
		case 22: // price
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double rate=op.numberValue();
			op=op.prev;
			
			double yield=op.numberValue();
			op=op.prev;
			
			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==7)?(int)(((op=op.prev).numberValue())):0; // read operand			
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (rate<0) || (yield<0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// prepare with timing 0 fills ev.opIndex, ev.scratchU and ev.scratchV for
			// presentValue, both working from the dates and frequency stored just above.
			prepare(ev,0);
			double u=presentValue(ev,rate,yield,redemption,0);
			top.type=1;
			top.number=u;
			}
		return;
		case 23: // pricedisc
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			int maturity=(int)op.numberValue();
			op=op.prev;
			double discount=op.numberValue();
			op=op.prev;
			double redemption=op.numberValue();
			int basis=(argCount==5)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					||(!ev.refTokens.setSerialAndDate(maturity,0))
					|| (discount<=0) || (redemption<=0)
					|| (basis<0) || (basis>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// The price is redemption less the discount accrued over the year fraction: 100 at 5%
			// over half a year gives 97.5.
			double price=redemption-discount*redemption*yearFrac(basis,ev.colTokens,ev.refTokens);
			top.type=1;
			top.number=price;
			}
		return;
		case 24: // pricemat
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;

			int maturity=(int)op.numberValue();
			op=op.prev;

			int issue=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			
			double yield=op.numberValue();
			
			int basis=(argCount==6)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.rowTokens.setSerialAndDate(issue,0))
					|| (rate<0) || (yield<0)
					|| (basis<0) || (basis>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			double y1=yearFrac(basis,ev.colTokens,ev.refTokens);
			double y0=yearFrac(basis,ev.rowTokens,ev.refTokens);
			// The value at maturity, 100 plus interest from issue, is discounted at simple yield
			// over the settlement-to-maturity years, and the interest accrued from issue to
			// settlement is then subtracted.
			double price=(100.0+y0*rate*100.0)/(1.0+y1*yield)-yearFrac(basis,ev.rowTokens,ev.colTokens)*rate*100.0;
			top.type=1;
			top.number=price;
			}
		return;
		case 25: // received
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;

			int maturity=(int)op.numberValue();
			op=op.prev;

			double investment=op.numberValue();
			op=op.prev;
			double discount=op.numberValue();
			int basis=(argCount==5)?(int)(((op=op.prev).numberValue())):0;
			if (    (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (investment<=0) || (discount<=0)
					|| (basis<0) || (basis>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// Grows the investment by the discount over the year fraction: 1,000,000 at a 5.75%
			// discount over 0.25 years gives 1,000,000/0.985625, about 1,014,584.
			double received=investment/(1.0-discount*yearFrac(basis,ev.colTokens,ev.refTokens));
			top.type=1;
			top.number=received;
			}
		return;
		case 26: // tbilleq
			{
			if (checkTbillArgs(ev,ev.colTokens,ev.refTokens))
				{
				CellRange op=ev.top;
				// ev.scratchT is the discount rate read by checkTbillArgs, and the serial
				// difference is the days to maturity; the bond-equivalent yield is 365*d/(360 -
				// d*days).
				double yield=365.0*ev.scratchT/(360.0-ev.scratchT*(ev.refTokens.serial-ev.colTokens.serial));
				op.type=1;
				op.number=yield;
				}
			}
		return;
		case 27: // Tbillprice
			{
			if (checkTbillArgs(ev,ev.colTokens,ev.refTokens))
				{
				CellRange op=ev.top;
				// Price per 100 of face value: a 9% discount over 90 days gives 100*(1 -
				// 0.09*90/360) = 97.75.
				double price=100.0*(1.0-ev.scratchT*(ev.refTokens.serial-ev.colTokens.serial)/360.0);
				op.type=1;
				op.number=price;
				}
			}
		return;
		case 28: // Tbillyield
			{
			if (checkTbillArgs(ev,ev.colTokens,ev.refTokens))
				{
				CellRange op=ev.top;
				// Here ev.scratchT holds the price: (100-price)/price scaled to a 360-day year, so
				// 98.45 over 90 days gives 1.55/98.45*4, about 0.06298.
				double yield=(100.0-ev.scratchT)/ev.scratchT*(360.0/(ev.refTokens.serial-ev.colTokens.serial));
				op.type=1;
				op.number=yield;
				}
			}
		return;
		case 29: // yield
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			double rate=op.numberValue();
			op=op.prev;
			double price=op.numberValue();
			op=op.prev;

			double redemption=op.numberValue();
			op=op.prev;
			ev.resultType=(int)op.numberValue();
			
			ev.opValue=(argCount==7)?(int)(((op=op.prev).numberValue())):0; // read operand				
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (rate<0) || (price<=0) || (redemption<=0)
					|| (ev.resultType!=1)&&(ev.resultType!=2)&&(ev.resultType!=4)
					|| (ev.opValue<0) || (ev.opValue>4)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
			// prepare with timing 0 fixes the coupon schedule once, and solveYield then reprices
			// it at trial yields.
			prepare(ev,0);
			double u=solveYield(ev,rate,price,redemption,0);
			top.type=1;
			top.number=u;
			}

		return;
		case 31: // yieldmat
			{
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			int settlement=(int)op.numberValue();
			op=op.prev;
			
			int maturity=(int)op.numberValue();
			op=op.prev;
			
			int issue=(int)op.numberValue();
			op=op.prev;

			double rate=op.numberValue();
			op=op.prev;

			double price=op.numberValue();
			
			int basis=(argCount==6)?(int)(((op=op.prev).numberValue())):0;
			if (     (!ev.colTokens.setSerialAndDate(settlement,0))
					|| (!ev.refTokens.setSerialAndDate(maturity,0))
					|| (!ev.rowTokens.setSerialAndDate(issue,0))
					|| (rate<0) || (price<=0)
					|| (basis<0) || (basis>4)
					|| (issue>=settlement)
					|| (settlement>=maturity))
				{
				top.setError((short)6);
				return;
				}
				// y1 spans issue to maturity and y2 issue to settlement. The yield is the growth
				// from price plus accrued interest to 100 plus total interest, spread over the y1
				// - y2 years from settlement to maturity.
				double y1=yearFrac(basis,ev.rowTokens,ev.refTokens);
				double y2=yearFrac(basis,ev.rowTokens,ev.colTokens);
				double yieldmat=1.0/(y1-y2)*((100.0+y1*rate*100.0)/(price+y2*rate*100.0)-1);
				top.type=1;
				top.number=yieldmat;
			}
		return;
		case 32:  // Edate
			// addMonths leaves the shifted date in ev.scratchTokens, and its serial is the result.
			if (addMonths(ev,ev.scratchTokens))
				{
				CellRange op=ev.top;		
				op.type=1;
				op.number=ev.scratchTokens.serial;
				}
		return;
		case 33:   // Eomonth
			{
			if (addMonths(ev,ev.scratchTokens))
				{
				// The shifted date's day moves to the last day of its month.
				ev.scratchTokens.day=(short)(DateTimeValue.daysInMonth(ev.scratchTokens.month,ev.scratchTokens.year));
				ev.scratchTokens.calcSerial();
				CellRange op=ev.top;
				
				op.type=1;
				op.number=ev.scratchTokens.serial;
				}
			}
		return;
		case 34:   // yearFrac
			{
			int e1,e0,basis;
			if (ev.evalArgs(argCount)?false:true) return;
			CellRange top=ev.top;
			CellRange op=top;
			e1=(int)op.numberValue();
			op=op.prev;
			
			e0=(int)op.numberValue();
			
			// basis defaults to 0 with two arguments; the first date goes into ev.rowTokens and
			// the second into ev.colTokens.
			basis=(argCount!=3)?0:(int)((op=op.prev).numberValue());
			if (   (!ev.rowTokens.setSerialAndDate(e1,0))
				|| (!ev.colTokens.setSerialAndDate(e0,0))
				|| (basis<0) || (basis>4))
				{
				top.setError((short)6);
				return;
				}
			// When the first date is not earlier, the two evaluator fields exchange their objects,
			// so the earlier date is passed to yearFrac first.
			if (e1>=e0)
				{
				DateTimeValue t=ev.rowTokens;
				ev.rowTokens=ev.colTokens;
				ev.colTokens=t;
				}
			double u=yearFrac(basis,ev.rowTokens,ev.colTokens);
			
			top.type=1;
			top.number=u;
			}
		return;
		}
	}
	}

  // bracketing secant search for the yield that gives the requested price
  private double solveYield(FormulaEvaluator ev,double rate,double price,double redemption,int timing)
  {
	  // The search starts from the bracket of yields 0 and 0.1 with their present values; the
	  // value at yield 0 is kept in zeroValue for resetting the low end later.
	  double zeroValue=presentValue(ev,rate,0.0,redemption,timing);
	  double lowYield=0.0;
	  double lowValue=zeroValue;
	  double highYield=0.1;
	  double highValue=presentValue(ev,rate,0.1,redemption,timing);
	  double y=0.0;
	  int iterations=100;
	  do
		  {
		  // After 100 trials the latest trial yield is returned even if the bracket has not
		  // closed.
		  if (iterations--<=0) return(y);
		  // Linear interpolation between the bracket ends gives the next trial yield.
		  y=lowYield+(price-lowValue)/(highValue-lowValue)*(highYield-lowYield); 
		  // A trial above the high end shifts the bracket up. One in the top fifth of the bracket
		  // raises the low end, and one elsewhere inside lowers the high end. One at or below the
		  // low end makes the old low the new high and resets the low to the trial, or to 0 with
		  // zeroValue when the trial is not positive.
		  if (y>highYield)
			  {
			  lowValue=highValue;
			  lowYield=highYield;
			  highYield=y;
			  highValue=presentValue(ev,rate,y,redemption,timing);
			  } 
		  else if (y>lowYield+0.8*(highYield-lowYield)) 
			  {
			  lowYield=y;
			  lowValue=presentValue(ev,rate,y,redemption,timing);
			  }
		  else if (y>lowYield)
			  { 
			  highYield=y;
			  highValue=presentValue(ev,rate,y,redemption,timing);
			  }
		  else
			  {
			  highValue=lowValue;
			  highYield=lowYield;
			  if (y<=0) 
				  {
				  y=0;
				  lowYield=0;
				  lowValue=zeroValue;
				  }
			  else
				  {
				  lowYield=y;
				  lowValue=presentValue(ev,rate,y,redemption,timing);
				  }
			  }
	  } while (!(Math.abs(lowValue-highValue)<(1.e-14)*lowValue));
	  // The loop stops once the two bracket values differ by less than 1e-14 times the low value,
	  // and the last trial yield is returned.
	  return(y);
  }

private double bondValue(FormulaEvaluator ev,int timing,double r1,double y,double r2)
//   timing 0 = price, 1 = yield
  {
  // r1 is the redemption, y the coupon rate and r2 the yield for timing 0 or the price for timing
  // 1. Starting from the coupon date on or before the ev.nameTokens date, it steps periods to
  // maturity: y1 sums period fractions from that date to maturity, y2 those before settlement and
  // y3 those after it.
  double r,y1=0,y2=0,y3=0,y5,r3;
  alignDate(ev.nameTokens,ev.refTokens,ev.resultType,ev.textTokens);
  
  int first=0;
  // Each pass puts the next date in ev.keyTokens, measures the period from ev.textTokens and swaps
  // the two fields so textTokens moves forward; the first pass starts its fraction at the
  // nameTokens date, not the period start.
  while (ev.textTokens.serial<ev.refTokens.serial)
	  {
	  advance(ev.textTokens,ev.refTokens,ev.resultType,ev.opValue,ev.keyTokens);
	  r=daysPerPeriod(ev.textTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
	  if (first==0)
		  {
		  r3=daysRemaining(ev.nameTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
		  y1+=r3/r;
		  // A period ending before settlement counts wholly as accrued, and one containing
		  // settlement is split at settlement by its days to the next date.
		  if (ev.colTokens.serial>ev.keyTokens.serial) y2+=r3/r;
		  else
			  {
			  y5=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
			  y2+=(r3-y5)/r;
			  y3+=y5/r;
			  }
		  } 
	  else
		  {
		  r3=daysRemaining(ev.textTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
		  y1+=r3/r;
		  if (ev.colTokens.serial>ev.keyTokens.serial) y2+=r3/r;
		  else if (ev.colTokens.serial<=ev.textTokens.serial) y3+=r3/r;
		  else 
			  {
			  y5=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
			  y2+=(r3-y5)/r;
			  y3+=y5/r;
			  }
		  }
	  DateTimeValue t=ev.textTokens;
	  ev.textTokens=ev.keyTokens;
	  ev.keyTokens=t;
	  first++;
	  }
  if (timing==0)
	  {
	  // Price: redemption plus coupon interest over y1 periods, discounted by simple interest at
	  // the yield over y3 periods, minus the coupon accrued over y2.
	  return((r1+y1*100.0*y/ev.resultType)/(1.0+y3*r2/ev.resultType)-y2*100.0*y/ev.resultType);
	  }
  // Yield: the gain from price plus accrued interest up to redemption plus total interest,
  // relative to price plus accrued interest, annualised by frequency over y3 periods.
  return((r1+y1*100.0*y/ev.resultType-(r2+y2*100.0*y/ev.resultType))/(r2+y2*100.0*y/ev.resultType)*(ev.resultType/y3));
  }

private final static double yearFrac(int resultType,DateTimeValue colTokens,DateTimeValue refTokens)
{
	double u,y;
	// Dates out of order are exchanged by rewriting both objects, so the caller's DateTimeValues
	// come back swapped.
	if (colTokens.serial>refTokens.serial)
		{
			y=colTokens.serial;
			colTokens.setSerialAndDate(refTokens.serial,0);
			refTokens.setSerialAndDate(y,0);
		}
		switch (resultType)
		{
		// Actual/actual: when both dates share a year, the denominator is that year's length. For
		// adjacent years it depends on which year is leap, the month of the start or end date and
		// whether the span exceeds 365 days, falling to 365.5 for the longer spans.
		case 1:
			int yr;
			y=365.0;
			u=refTokens.serial-colTokens.serial;
			if (colTokens.year==refTokens.year)
				{
				yr=colTokens.year;
				y=(((yr&3)==0)&&((yr%100!=0)||(yr%400==0)||(yr==1900)))?366.0:365.0;
				}
			else if (colTokens.year+1==refTokens.year)
				{
				yr=colTokens.year;
				if (((yr&3)==0)&&((yr%100!=0)||(yr%400==0)||(yr==1900)))
					{
					if ((u<=365.0 || (u==366.0 && refTokens.month<3)))
						y=(colTokens.month<3)?366.0:365.0;
					else y=365.5;
					}
				else
					{
					yr=refTokens.year;
					if (((yr&3)==0)&&((yr%100!=0)||(yr%400==0)||(yr==1900)))
						{
						if ((u<=365.0 || (u==366.0 && colTokens.month>=3))) 
							y=((refTokens.month<=2) && ((refTokens.month!=2) || (refTokens.day!=29)))?365.0:366.0;
						else y=365.5;
						}
					}
				} 
			else
				{
				// Across three or more calendar years the denominator is the average year length:
				// 2019 through 2022 has one leap year in four, giving 365.25.
				short number=0;
				short total=0;
				for (int i=colTokens.year;i<=refTokens.year;i++)
					{
					total++;
					if (((i&3)==0)&&((i%100!=0)||(i%400==0)||(i==1900))) number++;
					}
				y=365.0+(double)number/(double)total;
				}
			u/=y;
			break;
		// Bases 2 and 3 divide whole-day serial differences by 360 and 365; basis 4 and the
		// default use daysBetween360 with the flag true and false respectively, divided by 360.
		case 2:
			u=((int)refTokens.serial-(int)colTokens.serial)/360.0;
			break;
		case 3:
			u=((int)refTokens.serial-(int)colTokens.serial)/365.0;
			break;
		case 4:
			u=FuncCallNode.daysBetween360(colTokens,refTokens,true)/360.0;
			break;
		default:
			u=FuncCallNode.daysBetween360(colTokens,refTokens,false)/360.0;
		}
	return(u);	
	}
	
// compute the bond price per 100 of face value at the given yield
private double presentValue(FormulaEvaluator ev,double couponRate,double yield,double redemption,int timing)
{
	// Relies on ev.opIndex, ev.scratchU and, for timing 0, ev.scratchV as prepare sets them.
	// Coupons are 100*couponRate/frequency and discounting uses yield/frequency per period.
	double p,v=0,y1,y2;
	y1=couponRate/(double)ev.resultType;  // coupon rate;
	y2=yield/(double)ev.resultType;		  // discount rate
	if (timing==0)   // regular coupon periods
		{
		// Regular schedule: coupon i is discounted over i+scratchU periods and the redemption over
		// opIndex-1+scratchU, then the accrued share scratchV of one coupon is subtracted, so the
		// result excludes accrued interest.
		for (int i=0;i<ev.opIndex;i++) v+=100.0*y1/Math.pow(1.0+y2,i+ev.scratchU);
		p=redemption/Math.pow(1.0+y2,ev.opIndex-1+ev.scratchU)-100.0*y1*ev.scratchV;
		v+=p;
		}
	else  // odd first period
		{
		// Odd first period: every coupon and the redemption are pushed back by the opCount extra
		// periods before the first coupon.
		for (int i=1;i<=ev.opIndex;i++) v+=100.0*y1/Math.pow(1.0+y2,i-1+ev.opCount+ev.scratchU);
		p=redemption/Math.pow(1.0+y2,ev.opIndex-1+ev.opCount+ev.scratchU);
		v+=p;
		}
	return(v);
}

private void prepare(FormulaEvaluator ev,int timing)
{
	double u;
	// Timing 0: rowTokens becomes the coupon date on or before settlement, opIndex the number of
	// coupons left, scratchU the fraction of a period to the next coupon and scratchV the fraction
	// already accrued.
	if (timing==0)
		{
		alignDate(ev.colTokens,ev.refTokens,ev.resultType,ev.rowTokens);
		ev.opIndex=(12*(ev.refTokens.year-ev.rowTokens.year)+(ev.refTokens.month-ev.rowTokens.month))*ev.resultType/12;
		u=daysPerPeriod(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
		ev.scratchU=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens)/u;
		ev.scratchV=(double)daysBetween(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens)/u;
		} 
	else
		{
		// Timing 1: opIndex counts coupon dates from the first coupon through maturity, and
		// opCount is the count from the coupon after settlement through maturity minus opIndex.
		// Settlement 1 March 2021, first coupon 15 November 2021, maturity 15 November 2023 and
		// semiannual coupons give opIndex 5 and opCount 1.
		ev.opIndex=(int)(monthsBetween(ev.nameTokens,ev.refTokens,ev.resultType,ev.textTokens))+1;
		advance(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.keyTokens);
		ev.opCount=((int)monthsBetween(ev.keyTokens,ev.refTokens,ev.resultType,ev.textTokens))+1-ev.opIndex;
		ev.scratchU=daysRemaining(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens)/daysPerPeriod(ev.colTokens,ev.refTokens,ev.resultType,ev.opValue,ev.scratchTokens);
		}
}

private boolean checkTbillArgs(FormulaEvaluator ev,DateTimeValue dates0,DateTimeValue dates1)
{
	// Evaluates settlement, maturity and a third value, a discount for Tbilleq and Tbillprice or a
	// price for Tbillyield, and stores that value in ev.scratchT for the caller.
	if ((ev.evalArgs(3)?false:true)) return(false);
	CellRange top=ev.top;
	CellRange op=top;
	int d0=(int)op.numberValue();
	op=op.prev;
	
	int d1=(int)op.numberValue();
	op=op.prev;
	
	ev.scratchT=op.numberValue();
	
	// The dates go into the passed objects. The third value must be positive, settlement must not
	// be after maturity, and the actual/actual year fraction between them must be at most 1;
	// otherwise ev.top becomes error 6.
	if (   (!dates0.setSerialAndDate(d0,0))
		|| (!dates1.setSerialAndDate(d1,0))
		|| !(ev.scratchT>0.0)
		|| (d0>d1)
		|| !(yearFrac(1,dates0,dates1)<=1.0))
		{
		top.setError((short)6);
		return(false);
		}
	return(true);
}
}
