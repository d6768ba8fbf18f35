/*
 * Holds the fault-injection settings of one table row, for one BananaIP string, as JavaFX
 * properties. Each fault kind has a percentage. The BF, duplication and delay groups add a
 * distribution input text, a distribution name, a range, an integer mean, a standard deviation and
 * a lambda. The WF group keeps its port set both as text and as an int. Property objects are made
 * once in a constructor and the setters only change their values, while the port-set int and the
 * Byzantine checkbox are plain fields replaced outright. No setter checks a value or updates a
 * related one.
 */
package configgui.fi_jn;

import com.google.gson.JsonObject;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.CheckBox;

public class FaultInjectionTableEntry
{

	/**
	 * Passed in by both constructors; it is the only value the one-argument constructor receives,
	 * every other field there taking a fixed default.
	 */
	private SimpleStringProperty BananaIP;

	private SimpleDoubleProperty BFPercentage;
	/**
	 * The input text and the separate distribution name, range, mean, deviation and lambda are
	 * independent properties; changing one through its setter leaves the others as they were.
	 */
	private SimpleStringProperty BFDistributionInput;
	private SimpleStringProperty BFDistribution;
	private SimpleStringProperty BFRange;
	/**
	 * The mean is an int while deviation and lambda are doubles, so a fractional mean cannot be
	 * held here; the duplication and delay groups follow the same split.
	 */
	private SimpleIntegerProperty BFMean;
	private SimpleDoubleProperty BFStandardDeviation;
	private SimpleDoubleProperty BFLambda;

	private SimpleDoubleProperty WFPercentage;
	private SimpleStringProperty WFPortSet;
	/**
	 * Kept apart from WFPortSet: setWFPortSet leaves this int unchanged, and setWFPortSetInt
	 * leaves the text unchanged.
	 */
	private int WFPortSetInt;

	private SimpleDoubleProperty DuplicationPercentage;
	private SimpleStringProperty DuplicationDistributionInput;
	private SimpleStringProperty DuplicationDistribution;
	private SimpleStringProperty DuplicationRange;
	private SimpleIntegerProperty DuplicationMean;
	private SimpleDoubleProperty DuplicationStandardDeviation;
	private SimpleDoubleProperty DuplicationLambda;

	private SimpleDoubleProperty OmissionPercentage;

	private SimpleDoubleProperty CrashPercentage;

	private SimpleDoubleProperty DelayPercentage;
	private SimpleStringProperty DelayDistributionInput;
	private SimpleStringProperty DelayDistribution;
	private SimpleStringProperty DelayRange;
	private SimpleIntegerProperty DelayMean;
	private SimpleDoubleProperty DelayStandardDeviation;
	private SimpleDoubleProperty DelayLambda;

	/**
	 * A JavaFX control rather than a property, so its own selected state is the only place this
	 * setting lives in the row.
	 */
	private CheckBox ByzantineBehaviour;

	/**
	 * Builds a row with every fault off: all percentages 0, each distribution input "U(0,0)" (the
	 * same text RegexStringConverter falls back to), each range "0-0", means 0, deviations and
	 * lambdas 0.0, and a new unticked checkbox.
	 */
	public FaultInjectionTableEntry(String bannanaip)
	{
		this.BananaIP = new SimpleStringProperty(bannanaip);
		this.BFPercentage = new SimpleDoubleProperty(0);
		this.BFDistributionInput = new SimpleStringProperty("U(0,0)");
		this.BFDistribution = new SimpleStringProperty("discrete_equal_distribution");
		this.BFRange = new SimpleStringProperty("0-0");
		this.BFMean = new SimpleIntegerProperty(0);
		this.BFStandardDeviation = new SimpleDoubleProperty(0.0);
		this.BFLambda = new SimpleDoubleProperty(0.0);
		this.WFPercentage = new SimpleDoubleProperty(0);
		this.WFPortSet = new SimpleStringProperty("{1,2,3,4}");
		// one bit per port of the default port set
		this.WFPortSetInt = 15;
		this.DuplicationPercentage = new SimpleDoubleProperty(0);
		this.DuplicationDistributionInput = new SimpleStringProperty("U(0,0)");
		this.DuplicationDistribution = new SimpleStringProperty("discrete_equal_distribution");
		this.DuplicationRange = new SimpleStringProperty("0-0");
		this.DuplicationMean = new SimpleIntegerProperty(0);
		this.DuplicationStandardDeviation = new SimpleDoubleProperty(0.0);
		this.DuplicationLambda = new SimpleDoubleProperty(0.0);
		this.OmissionPercentage = new SimpleDoubleProperty(0);
		this.CrashPercentage = new SimpleDoubleProperty(0);
		this.DelayPercentage = new SimpleDoubleProperty(0);
		this.DelayDistributionInput = new SimpleStringProperty("U(0,0)");
		this.DelayDistribution = new SimpleStringProperty("discrete_equal_distribution");
		this.DelayRange = new SimpleStringProperty("0-0");
		this.DelayMean = new SimpleIntegerProperty(0);
		this.DelayStandardDeviation = new SimpleDoubleProperty(0.0);
		this.DelayLambda = new SimpleDoubleProperty(0.0);
		this.ByzantineBehaviour = new CheckBox();
	}

	/**
	 * Fills every field from the arguments except the three distribution inputs, fixed at
	 * "U(0,0)", the three lambdas, fixed at 0.0, and the checkbox, always a new unticked one.
	 * WFPortSetInt is not assigned here, so it keeps the int default 0 instead of the 15 the other
	 * constructor sets.
	 */
	public FaultInjectionTableEntry(String bannanaip, double bfpercentage, String bfdistribution, String bfrange,
			int bfMean, double bfstandarddeviation, double wfpercentage, String wfportset,
			double duplicationpercentage, String duplicationdistribution, String duplicationrange,
			int duplicationMean, double duplicationstandarddeviation, double omissionPercentage, double crashpercentage,
			double delaypercentage, String delaydistribution, String delayrange, int delayMean,
			double delaystandarddeviation)
	{

		this.BananaIP = new SimpleStringProperty(bannanaip);
		this.BFPercentage = new SimpleDoubleProperty(bfpercentage);
		this.BFDistributionInput = new SimpleStringProperty("U(0,0)");
		this.BFDistribution = new SimpleStringProperty(bfdistribution);
		this.BFRange = new SimpleStringProperty(bfrange);
		this.BFMean = new SimpleIntegerProperty(bfMean);
		this.BFStandardDeviation = new SimpleDoubleProperty(bfstandarddeviation);
		this.BFLambda = new SimpleDoubleProperty(0.0);
		this.WFPercentage = new SimpleDoubleProperty(wfpercentage);
		this.WFPortSet = new SimpleStringProperty(wfportset);
		this.DuplicationPercentage = new SimpleDoubleProperty(duplicationpercentage);
		this.DuplicationDistributionInput = new SimpleStringProperty("U(0,0)");
		this.DuplicationDistribution = new SimpleStringProperty(duplicationdistribution);
		this.DuplicationRange = new SimpleStringProperty(duplicationrange);
		this.DuplicationMean = new SimpleIntegerProperty(duplicationMean);
		this.DuplicationStandardDeviation = new SimpleDoubleProperty(duplicationstandarddeviation);
		this.DuplicationLambda = new SimpleDoubleProperty(0.0);
		this.OmissionPercentage = new SimpleDoubleProperty(omissionPercentage);
		this.CrashPercentage = new SimpleDoubleProperty(crashpercentage);
		this.DelayPercentage = new SimpleDoubleProperty(delaypercentage);
		this.DelayDistributionInput = new SimpleStringProperty("U(0,0)");
		this.DelayDistribution = new SimpleStringProperty(delaydistribution);
		this.DelayRange = new SimpleStringProperty(delayrange);
		this.DelayMean = new SimpleIntegerProperty(delayMean);
		this.DelayStandardDeviation = new SimpleDoubleProperty(delaystandarddeviation);
		this.DelayLambda = new SimpleDoubleProperty(0.0);
		this.ByzantineBehaviour = new CheckBox();

	}

	public JsonObject FaultInjectiontempToJson()
	{
		JsonObject json = new JsonObject();

		return json;
	}

	public String getBananaIP()
	{
		// Returns the value held inside the property; no method here hands out the property object
		// itself.
		return BananaIP.get();
	}

	public void setBananaIP(String bananaIP)
	{
		BananaIP.set(bananaIP);
	}

	public double getBFPercentage()
	{
		return BFPercentage.get();
	}

	/**
	 * Takes a boxed Double, so a null argument throws NullPointerException when unboxed; the
	 * duplication, omission and crash percentage setters do the same, while the WF and delay
	 * percentage setters take a primitive double.
	 */
	public void setBFPercentage(Double bfPercentage)
	{
		BFPercentage.set(bfPercentage);
	}

	public String getBFDistributionInput()
	{
		return BFDistributionInput.get();
	}

	/**
	 * Stores the text as given, with no pattern check here.
	 */
	public void setBFDistributionInput(String bfDistributioninput)
	{
		BFDistributionInput.set(bfDistributioninput);
	}

	public String getBFDistribution()
	{
		return BFDistribution.get();
	}

	public void setBFDistribution(String bfDistribution)
	{
		BFDistribution.set(bfDistribution);
	}

	public String getBFRange()
	{
		return BFRange.get();
	}

	public void setBFRange(String bfRange)
	{
		BFRange.set(bfRange);
	}

	public int getBFMean()
	{
		return BFMean.get();
	}

	public void setBFMean(int bfMean)
	{
		BFMean.set(bfMean);
	}

	public double getBFStandardDeviation()
	{
		return BFStandardDeviation.get();
	}

	public void setBFStandardDeviation(double bfStandardDeviation)
	{
		BFStandardDeviation.set(bfStandardDeviation);
	}

	public double getBFLambda()
	{
		return BFLambda.get();
	}

	public void setBFLambda(double bfLambda)
	{
		BFLambda.set(bfLambda);
	}

	public double getWFPercentage()
	{
		return WFPercentage.get();
	}

	public void setWFPercentage(double wfPercentage)
	{
		WFPercentage.set(wfPercentage);
	}

	public String getWFPortSet()
	{
		return WFPortSet.get();
	}

	public void setWFPortSet(String wfPortSet)
	{
		WFPortSet.set(wfPortSet);
	}

	/**
	 * Returned as stored, not derived from getWFPortSet(); for the default set {1,2,3,4} it is 15,
	 * binary 1111, four set bits for four ports.
	 */
	public int getWFPortSetInt()
	{
		return WFPortSetInt;
	}

	/**
	 * Any int is accepted; nothing here checks that its bits agree with the port-set text.
	 */
	public void setWFPortSetInt(int wFPortSetInt)
	{
		WFPortSetInt = wFPortSetInt;
	}

	public double getDuplicationPercentage()
	{
		return DuplicationPercentage.get();
	}

	public void setDuplicationPercentage(Double duplicationPercentage)
	{
		DuplicationPercentage.set(duplicationPercentage);
	}

	public String getDuplicationDistributionInput()
	{
		return DuplicationDistributionInput.get();
	}

	public void setDuplicationDistributionInput(String duplicationDistributionInput)
	{
		DuplicationDistributionInput.set(duplicationDistributionInput);
	}

	public String getDuplicationDistribution()
	{
		return DuplicationDistribution.get();
	}

	public void setDuplicationDistribution(String duplicationDistribution)
	{
		DuplicationDistribution.set(duplicationDistribution);
	}

	public String getDuplicationRange()
	{
		return DuplicationRange.get();
	}

	public void setDuplicationRange(String duplicationRange)
	{
		DuplicationRange.set(duplicationRange);
	}

	public int getDuplicationMean()
	{
		return DuplicationMean.get();
	}

	public void setDuplicationMean(int duplicationMean)
	{
		DuplicationMean.set(duplicationMean);
	}

	public double getDuplicationStandardDeviation()
	{
		return DuplicationStandardDeviation.get();
	}

	public void setDuplicationStandardDeviation(double duplicationStandardDeviation)
	{
		DuplicationStandardDeviation.set(duplicationStandardDeviation);
	}

	public double getDuplicationLambda()
	{
		return DuplicationLambda.get();
	}

	public void setDuplicationLambda(double duplicationLambda)
	{
		DuplicationLambda.set(duplicationLambda);
	}

	public double getOmissionPercentage()
	{
		return OmissionPercentage.get();
	}

	public void setOmissionPercentage(Double omissionPercentage)
	{
		OmissionPercentage.set(omissionPercentage);
	}

	public double getCrashPercentage()
	{
		return CrashPercentage.get();
	}

	public void setCrashPercentage(Double crashpercentage)
	{
		CrashPercentage.set(crashpercentage);
	}

	public double getDelayPercentage()
	{
		return DelayPercentage.get();
	}

	public void setDelayPercentage(double delayPercentage)
	{
		DelayPercentage.set(delayPercentage);
	}

	public String getDelayDistributionInput()
	{
		return DelayDistributionInput.get();
	}

	public void setDelayDistributionInput(String delayDistributionInput)
	{
		DelayDistributionInput.set(delayDistributionInput);
	}

	public String getDelayDistribution()
	{
		return DelayDistribution.get();
	}

	public void setDelayDistribution(String delayDistribution)
	{
		DelayDistribution.set(delayDistribution);
	}

	public String getDelayRange()
	{
		return DelayRange.get();
	}

	public void setDelayRange(String delayRange)
	{
		DelayRange.set(delayRange);
	}

	public int getDelayMean()
	{
		return DelayMean.get();
	}

	public void setDelayMean(int delayMean)
	{
		DelayMean.set(delayMean);
	}

	public double getDelayStandardDeviation()
	{
		return DelayStandardDeviation.get();
	}

	public void setDelayStandardDeviation(double delayStandardDeviation)
	{
		DelayStandardDeviation.set(delayStandardDeviation);
	}

	public double getDelayLambda()
	{
		return DelayLambda.get();
	}

	public void setDelayLambda(double delayLambda)
	{
		DelayLambda.set(delayLambda);
	}

	/**
	 * Returns the live control, so ticking it through this reference changes what the row holds.
	 */
	public CheckBox getByzantineBehaviour()
	{
		return ByzantineBehaviour;
	}

	/**
	 * Replaces the control itself, so code still holding the old checkbox no longer affects this
	 * row.
	 */
	public void setByzantineBehaviour(CheckBox byzantineBehaviour)
	{
		ByzantineBehaviour = byzantineBehaviour;
	}

}
