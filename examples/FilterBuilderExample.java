import com.valviTec.filterbuilder.PipeFilterConfigurationManager;
import com.valviTec.filterbuilder.PipeFilterConfigurationManagerException;

/**
 * Plays an application's part: starts filterbuilder on the configuration file named on the
 * command line (and validates it against an XSD if one is named), runs until Enter is pressed,
 * the input ends or the JVM is stopped (Ctrl-C), then ends it.
 */
public class FilterBuilderExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: FilterBuilderExample <configuration.xml> [configuration.xsd]");
			System.exit(2);
		}
		PipeFilterConfigurationManager.getInstance().setupApp(args[0], (args.length > 1) ? args[1] : null);
		Runtime.getRuntime().addShutdownHook(new Thread(FilterBuilderExample::stop));
		System.out.println("filterbuilder is running on " + args[0] + ": press Enter to stop");
		System.in.read();
		System.exit(0);
	}

	private static void stop() {
		try {
			PipeFilterConfigurationManager.getInstance().destroyApp();
			System.out.println("filterbuilder stopped");
		} catch (PipeFilterConfigurationManagerException e) {
			e.printStackTrace();
		}
	}
}
