/*
 * Wraps a JFreeChart vertical bar chart that holds a single bar and acts as a gauge for one
 * reading. initialise builds the dataset and chart once, with a 0 to 100 value axis. After that a
 * caller only uses the reload overloads, which clear the dataset and add one value under an empty
 * row key and an empty column key, so the chart shows at most one bar. The two-argument overload
 * also rescales the axis to 0..total, while the one-argument overload keeps whatever range was
 * last set.
 */
package art.servers.gui.components;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatPanel;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class PanelProcess_Chart extends FlatPanel {

    // COMPONENTS
    private JFreeChart chart;
    private DefaultCategoryDataset dataset;

    // VARIABLES
    private String title = null;
    private String description = null;
    
    // COLORES
    private Color background = new FlatButton().getLook().colorForegroundSelected;
    
    public PanelProcess_Chart(String title, String description) {
        this.title = title;
        this.description = description;
        
        initialise();
    }

    public void reload(double value) {
        try {
        // Clear then add leaves exactly one row and one column under the empty keys.
        dataset.clear();
        dataset.addValue(value, "", "");
        CategoryPlot plot = chart.getCategoryPlot();
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        // Series 0 is the only row, so this paints the one bar; any exception is logged with the
        // chart title and does not reach the caller.
        renderer.setSeriesPaint(0, background);
        }catch(Exception e){Shared.println(Shared.getMessage(title), e);}  
    }
    
    public void reload(double total, double value) {
        try {
        // rango eje
        CategoryPlot plot = chart.getCategoryPlot();
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // The axis top follows total on every call, so reload(16384, 8192) draws a bar half the
        // plot height.
        rangeAxis.setRange(new Range(0.0, total));
        // datos
        dataset.clear();
        dataset.addValue(value, "", "");
        // color
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setSeriesPaint(0, background);
        }catch(Exception e){Shared.println(Shared.getMessage(title), e);}
    }

    private void initialise() {

        // create chart
        dataset = new DefaultCategoryDataset();
        // The 0 to 100 range suits percentage charts that only ever call the one-argument reload.
        chart = createChart(dataset, 0.0, 100.0);
        ChartPanel chartPanel = new ChartPanel(chart);

        // create this panel
        setLayout(new BorderLayout());
        add(chartPanel, BorderLayout.CENTER);

    }

    /**
     *
     * @param dataset
     * @param min
     * @param max
     * @return
     */
    private JFreeChart createChart(CategoryDataset dataset, double min, double max) {
        
        JFreeChart chart = ChartFactory.createBarChart(
                Shared.getMessage(title), // title
                "", // domain axis label
                "", // range axis label
                dataset, // data
                PlotOrientation.VERTICAL, // orientation
                false, // include legend?
                false, // tooltips?
                false // url generator?
        );

        // chart
        FlatButton reference = new FlatButton();
        // Replaces the factory title with the description text, in a plain 12-point form of the
        // button font.
        chart.setTitle(new TextTitle(Shared.getMessage(description), reference.getFont().deriveFont(Font.PLAIN, 12.0f)));
        chart.setBackgroundPaint(getBackground());
        // chart axes
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(Color.black);
        plot.setForegroundAlpha(1.0f);
        plot.setDomainGridlinePaint(reference.getLook().colorForegroundRollover);
        plot.setRangeGridlinePaint(reference.getLook().colorForegroundRollover);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the value-axis labels whole numbers.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        rangeAxis.setRange(new Range(min, max));
        rangeAxis.setVisible(true);      
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        renderer.setDrawBarOutline(true);
        renderer.setShadowVisible(false);
        // category axis
        CategoryAxis domainAxis = plot.getDomainAxis();
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
        // The only category has an empty key, so the domain axis is hidden; the rotated label
        // positions above take effect only if it is shown again.
        domainAxis.setVisible(false);
        return chart;

    }
}
