package uk.gov.alleza.maestro.monitor.impl.sar.graphs;

public class SarNetworkOutboundBandwidth extends SarNetworkGraph {

	public SarNetworkOutboundBandwidth(String source, String label, String iface, int samplingPeriod) {
		super(source, label, iface, samplingPeriod, "_network_outbound");
	}

	@Override
	public String getCategory() {
		return "Network Data Transmitted Rate [KBytes/sec]";
	}

	@Override
	public String generateData() {
		// Same as the inbound graph, but takes field NF-4 (txkB/s); with a period of 5 time runs 1, 6, 11.
		String[][] commands = new String[][] {
			{"grep", iface, source},
			{"awk", "BEGIN{t=1;}{if (NF >= 9) {print t\" \"$(NF-4); t+="+ samplingPeriod +";}}"}
		};
		return executeCommandToGenerateData(commands);
	}

}
