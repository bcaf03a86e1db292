package charts;

import IsletJ.ExtTable;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A bar chart of one table column, one bar per image
 */
public class PurityChart {

    /**
     * Only one dataset exists, so the chart made on the first call shows whatever data later calls
     * load.
     */
    private final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    private JFrame frame;

    /**
     * The chart window titled after the column; later calls update and return the same frame
     */
    public JFrame getChart(ExtTable table, String column) {
        dataset.clear();
        for(int i = 0; i < table.size(); ++i)
            dataset.addValue(table.getValue(column, i), column, table.getLabel(i));
        // The chart and its titles are made once. Later calls with another column keep the first
        // column's titles.
        if( frame == null ) {
            JFreeChart chart = ChartFactory.createBarChart(column, "Image", column, dataset);
            frame = new JFrame(column);
            frame.setContentPane(new ChartPanel(chart));
            frame.setSize(600, 400);
        }
        return frame;
    }
}
