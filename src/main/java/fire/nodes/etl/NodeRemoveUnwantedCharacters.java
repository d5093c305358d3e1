/*
 * Strips chosen classes of characters from the listed string columns and passes the rewritten
 * dataset on. For each name it chains one regex replacement per enabled flag onto the input
 * column, then puts the result back under the same name in the output. The replacements run in a
 * fixed order: whitespace, letters, digits, signs, then commas.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeRemoveUnwantedCharacters extends NodeETL implements Serializable {


    private static final long serialVersionUID = 1L;


    public String[] inputCols;

    public boolean removeWhitespaces;
    public boolean removeLetters;
    public boolean removeDigits;
    public boolean removeSigns;
    public boolean removeCommas;


    public NodeRemoveUnwantedCharacters() {
    }

    public NodeRemoveUnwantedCharacters(int id, String nm,
                                        String[] inputCols,
                                        boolean whitespace,
                                        boolean letters,
                                        boolean digits,
                                        boolean signs, boolean commas
    ) {
        super(id, nm);
        this.inputCols = inputCols;
        this.removeWhitespaces = whitespace;
        this.removeDigits = digits;
        this.removeLetters = letters;
        this.removeSigns = signs;
        this.removeCommas = commas;
    }


    @Override
    public void execute(JobContext jobContext)
            throws Exception {

        int i = 0;
        Dataset<Row> out = dataFrame;
        // Blank names are skipped, and every other name is looked up on the input dataset, so
        // later columns are built from input values rather than from earlier rewrites.
        for (String inputCol : inputCols) {
            if (inputCol.trim().length() == 0) {
                i++;
                continue;
            }

            Column column = dataFrame.col(inputCol);

            if (removeWhitespaces)
                column = functions.regexp_replace(column, "[\\s]+", "");

            if (removeLetters)
                column = functions.regexp_replace(column, "[a-zA-Z]+", "");

            if (removeDigits)
                column = functions.regexp_replace(column, "[0-9]+", "");

            // Signs are anything other than ASCII letters, digits or whitespace, so this pattern
            // also removes commas. For example, with only removeWhitespaces and removeCommas set,
            // "1, 2" becomes "1,2" and then "12".
            if (removeSigns)
                column = functions.regexp_replace(column, "[^a-zA-Z0-9\\s]+", "");

            if (removeCommas)
                column = functions.regexp_replace(column, "[,]+", "");


            out = out.withColumn(inputCol, column);

        }
        this.passDataFrameToNextNodesAndExecute(jobContext, out);
    }

}
