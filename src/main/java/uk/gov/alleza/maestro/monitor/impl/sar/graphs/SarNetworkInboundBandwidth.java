package uk.gov.alleza.maestro.monitor.impl.sar.graphs;

public class SarNetworkInboundBandwidth extends SarNetworkGraph {

	public SarNetworkInboundBandwidth(String source, String label, String iface, int samplingPeriod) {
		super(source, label, iface, samplingPeriod, "_network_inbound");
	}

	@Override
	public String getCategory() {
		return "Network Data Received Rate [KBytes/sec]";
	}

	@Override
	public String generateData() {
		// Rows with at least 9 fields print time and field NF-5, rxkB/s, as sysstat 12 ends the row
		// with %ifutil. Time starts at 1 and grows by samplingPeriod: with 5 it gives 1, 6, 11.
		String[][] commands = new String[][] {
			{"grep", iface, source},
			{"awk", "BEGIN{t=1;}{if (NF >= 9) {print t\" \"$(NF-5); t+="+ samplingPeriod +";}}"}
		};
		return executeCommandToGenerateData(commands);
	}

}
