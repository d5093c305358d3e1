package fire.mlmodels;

import java.util.UUID;

/*
 * This class is a place holder for all kind of models like H2O, spark ml etc..
 */
public class FireMLModel {
	public static final int SPARK_ML = 0;
	public static final int H2O = 1;
	public static final int SAGEMAKER = 2;

	public int type = 0;
	public String uuid = "";
	public Object model = null;

	/**
	 * Each instance gets a fresh random uuid, so two models built from the same object still get
	 * different ids.
	 */
	public FireMLModel(int type, Object model) {
		this.type = type;
		this.model = model;
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Any type other than H2O or SAGEMAKER, including unknown values, maps to "SPARK_ML".
	 */
	public static String getFireModel(int type) {
		if (type == H2O)
			return "H2O";
		else if (type == SAGEMAKER)
			return "SAGEMAKER";
		else
			return "SPARK_ML";
	}
}
