/*
 * Holds the subtitle, the axis labels and the axis ranges that GnuplotGraph reads directly. An
 * empty label and a range end of -1 both mean "leave unset". The constructors store null labels as
 * "" through getExisting, but store subTitle exactly as given.
 */
package uk.gov.alleza.maestro.graph;

public class GraphParameters {
    protected String subTitle = "";
    protected String xlabel = "";
    protected String ylabel = "";
    protected String y2label = "";
    protected int xrangeMin = -1;
    protected int xrangeMax = -1;
    protected int yrangeMin = -1;
    protected int yrangeMax = -1;

    /**
     * Maps null to "", so that GnuplotGraph's label check never sees a null label from these
     * constructors.
     */
    private String getExisting(String value) {
        if (value != null)
            return value;
        else
            return "";
    }

    public GraphParameters() {
        subTitle = "";
        xlabel = "";
        ylabel = "";
        y2label = "";
        xrangeMin = -1;
        xrangeMax = -1;
        yrangeMin = -1;
        yrangeMax = -1;
    }

    /**
     * This form always sets y2label to "", so charts built from it get no right-axis label.
     */
    public GraphParameters(String subTitle, String xlabel, String ylabel, String type, int xrangeMin, int xrangeMax, int yrangeMin, int yrangeMax) {
        this.subTitle = subTitle;
        this.xlabel = getExisting(xlabel);
        this.ylabel = getExisting(ylabel);
        this.y2label = "";
        this.xrangeMin = xrangeMin;
        this.xrangeMax = xrangeMax;
        this.yrangeMin = yrangeMin;
        this.yrangeMax = yrangeMax;
    }

    public GraphParameters(String subTitle, String xlabel, String ylabel, String y2label, String type,
                           int xrangeMin, int xrangeMax, int yrangeMin, int yrangeMax) {
        this.subTitle = subTitle;
        this.xlabel = getExisting(xlabel);
        this.ylabel = getExisting(ylabel);
        this.y2label = getExisting(y2label);
        this.xrangeMin = xrangeMin;
        this.xrangeMax = xrangeMax;
        this.yrangeMin = yrangeMin;
        this.yrangeMax = yrangeMax;
    }
}
