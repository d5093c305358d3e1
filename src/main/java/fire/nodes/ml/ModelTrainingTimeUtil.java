/*
 * Reports the gap between two caller-set marks, divided by 1000, as an int.
 */
package fire.nodes.ml;

public class ModelTrainingTimeUtil {
    private long startModelTrain;
    private long endModelTrain;
    private int totalTrainTime;

    public void setStartModelTrain(long startModelTrain) {
        this.startModelTrain = startModelTrain;
    }

    public void setEndModelTrain(long endModelTrain) {
        this.endModelTrain = endModelTrain;
    }

    public int getModelTrainingTime(){
        // The cast comes before the integer division, so marks 1000 and 4500 give 3.
        this.totalTrainTime = (int) (endModelTrain - startModelTrain)/1000;
        return totalTrainTime;
    }
}
