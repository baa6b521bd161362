package tool;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * The toolchains that the project generators know, with the languages each one supports
 * (resource tool/toolchains.xml).
 */
public class Tool {

	private static Document toolchains;

	/**
	 * @param version the language version, or null for any
	 * @return true when the toolchain supports the language in that version
	 */
	public static boolean isLanguageSupported(String toolchain, String language, String version)
			throws XPathExpressionException {
		Map<String, String> values = Map.of("toolchain", String.valueOf(toolchain), "language",
				String.valueOf(language), "version", (version == null) ? "" : version);
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setXPathVariableResolver(name -> values.get(name.getLocalPart()));
		return (Boolean) xpath.evaluate(
				"/Toolchains/Toolchain[@Name=$toolchain]/Language[@Name=$language][$version='' or Version=$version]",
				getToolchains(), XPathConstants.BOOLEAN);
	}

	private static synchronized Document getToolchains() throws XPathExpressionException {
		if (toolchains == null) {
			try (InputStream in = Tool.class.getResourceAsStream("/tool/toolchains.xml")) {
				toolchains = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} catch (Exception e) {
				throw new XPathExpressionException(e);
			}
		}
		return toolchains;
	}
}
