/*
 * Captures a Spark dataframe's schema and up to its first 100 rows as strings, so the pair can
 * travel as JSON through Gson and be rebuilt into a dataframe later. saveDataframe fills
 * fireSchema from the struct type and fills data from the sampled rows. toJSON and fromJSON
 * round-trip both fields. toDataframe parses each string back into a typed value by the column
 * types in fireSchema, then creates the dataframe on the job context's session. The schema must be
 * saved before toDataframe is called, because parsing depends on the column types lining up with
 * the data columns.
 */
package fire.schema;

import com.google.gson.Gson;

import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.spark.CreateSparkContext;
import fire.workflowengine.ConsoleWorkflowContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.WorkflowContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.Decimal;
import org.apache.spark.sql.types.StructType;

public class DataFrameSerialized implements Serializable
{
    /**
     * Holds column names and types; saveSchema replaces it wholesale with one built from a
     * dataframe's struct type.
     */
    FireSchema  fireSchema = new FireSchema();
    /**
     * Row-major string cells, one array per row; null cells stay null so toDataframe can restore
     * SQL nulls.
     */
    String[][]  data = null; // Actual Data

    // Rebuild a spark dataframe from the serialized schema and string data
    public Dataset<Row> toDataframe(JobContext jobContext)
    {
        StructType         schema    = fireSchema.toSparkSQLStructType();
        FireSchema.Type[]  types     = fireSchema.getColTypes();
        fireSchema.getColFormats();

        List<Row> input = new ArrayList<Row>();

        // data must already be set by saveData or fromJSON, and types[j] is indexed by cell
        // position, so no row may have more cells than the schema has columns.
        for(int i=0; i<data.length; i++)
        {
            Object[] rowObject = new Object[data[i].length];

            for(int j=0; j<data[i].length; j++)
            {
                if(data[i][j] == null)
                    rowObject[j] = null;
                else if(types[j].getName().toUpperCase().equals("LONG"))
                    rowObject[j] = Long.parseLong(data[i][j]);
                else if(types[j].getName().toUpperCase().equals("INTEGER"))
                    rowObject[j] = Integer.parseInt(data[i][j]);
                else if(types[j].getName().toUpperCase().equals("DOUBLE"))
                    rowObject[j] = Double.parseDouble(data[i][j]);
                else if(types[j].getName().toUpperCase().equals("FLOAT"))
                    rowObject[j] = Double.parseDouble(data[i][j]);
                else if(types[j].getName().toUpperCase().equals("DECIMAL"))
                    rowObject[j] = Decimal.apply(data[i][j]);
                else
                    rowObject[j] = data[i][j];
            }

            input.add(RowFactory.create(rowObject));
        }

        Dataset<Row> dataFrame  = jobContext.session().createDataFrame(input, schema);

        return dataFrame;
    }

    public void saveDataframe(Dataset<Row> df)
    {
        saveSchema(df);
        saveData(df);
    }

    public void saveSchema(Dataset<Row> df)
    {
        StructType structType = df.schema();
        fireSchema = new FireSchema(structType);
    }

    public void saveData(Dataset<Row> df)
    {
        // Only the first 100 rows are kept, so a larger dataframe is truncated when serialized.
        List<Row> rows = df.takeAsList(100);
        if(rows.isEmpty())
        {
            // An empty frame yields a zero-row array instead of null, so toDataframe's loop simply
            // runs zero times.
            data = new String[0][0];
            return;
        }
        Row row = rows.get(0);

        // The width comes from the first row; all rows of one dataframe share the schema's width.
        data = new String[rows.size()][row.size()];

        for(int i=0; i<rows.size(); i++)
        {
            row = rows.get(i);

            for(int j=0; j<row.size(); j++)
            {
                // toString gives the text form that toDataframe later parses back according to the
                // column's type.
                data[i][j] = row.isNullAt(j) ? null : row.get(j).toString();
            }
        }
    }

    public String toJSON()
    {
        Gson gson = new Gson();
        // Gson writes both fields, so one JSON string carries the schema and the cell strings
        // together.
        String json = gson.toJson(this);
        return json;
    }

    public static DataFrameSerialized fromJSON(String json)
    {
        Gson gson = new Gson();
        DataFrameSerialized dataFrameSerialized = gson.fromJson(json, DataFrameSerialized.class);
        return dataFrameSerialized;
    }

    /**
     * Demo round trip: casts a range of ids 0 to 9 to decimal, serializes it, restores it and
     * shows both frames.
     */
    public static void main(String[] args)
    {
        SparkSession  ctx = CreateSparkContext.createSession(args);
        WorkflowContext   workflowContext = new ConsoleWorkflowContext();
        JobContext        jobContext      = new JobContextImpl(ctx, workflowContext);

        try
        {
            SQLContext  sqlContext = jobContext.session().sqlContext();
            Dataset<Row> df        = sqlContext.range(10);
            df.registerTempTable("temptable");
            Dataset<Row> decimals =  sqlContext.sql("select cast(id as decimal) from temptable");

            decimals.show();
            decimals.printSchema();

            DataFrameSerialized dataFrameSerialized = new DataFrameSerialized();
            dataFrameSerialized.saveDataframe(decimals);

            String json = dataFrameSerialized.toJSON();

            DataFrameSerialized restored = DataFrameSerialized.fromJSON(json);
            Dataset<Row> restoredDf = restored.toDataframe(jobContext);
            restoredDf.show();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The session is stopped after the catch, so it closes even when the round trip throws.
        ctx.stop();
    }
}
