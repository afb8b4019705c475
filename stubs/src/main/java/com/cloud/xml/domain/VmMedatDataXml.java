/*
 * Stand-in for the platform's VM metadata format (com.cloud.xml.domain.VmMedatDataXml): the VM's
 * attributes with its vdisks and vnics as XML, signed by the MD5 of the text with an empty
 * <vm.encrypt/>, and read back into a VM parameter map.
 */
package com.cloud.xml.domain;

import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.impl.Activator;
import com.platform.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VmMedatDataXml {

	private static final String SIGN = "<vm.encrypt/>";

	public static String buildVmMetaDataXml(String vmId) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		StringBuilder xml = new StringBuilder("<vm>\n");
		fields(xml, "  ", grid.getResInfo(vmId));
		xml.append("  ").append(SIGN).append("\n  <vm.vdisks>\n");
		for (Map<String, String> vdisk : grid.searchRes("vdisk.vmid", vmId)) {
			xml.append("    <vdisk>\n");
			fields(xml, "      ", vdisk);
			xml.append("    </vdisk>\n");
		}
		xml.append("  </vm.vdisks>\n  <vm.vnics>\n");
		for (Map<String, String> vnic : grid.searchRes("vnic.vmid", vmId)) {
			xml.append("    <vnic>\n");
			fields(xml, "      ", vnic);
			xml.append("    </vnic>\n");
		}
		return xml.append("  </vm.vnics>\n</vm>\n").toString();
	}

	public static String buildVmMetaDataXmlSign(String xml) {
		return xml.replace(SIGN, "<vm.encrypt>" + MD5Util.getMD5(xml) + "</vm.encrypt>");
	}

	/** The vm.* values, vm.vdisks and vm.vnics as lists of maps, and the signature as vm.encrypt. */
	public static Map<String, Object> generateVmDataFromXml(String xml) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			Map<String, Object> vm = new HashMap<String, Object>();
			for (Element field : children(root)) {
				if ("vm.vdisks".equals(field.getTagName()) || "vm.vnics".equals(field.getTagName())) {
					List<Map<String, String>> items = new ArrayList<Map<String, String>>();
					for (Element item : children(field)) {
						Map<String, String> values = new HashMap<String, String>();
						for (Element value : children(item)) {
							values.put(value.getTagName(), value.getTextContent());
						}
						items.add(values);
					}
					vm.put(field.getTagName(), items);
				} else {
					vm.put(field.getTagName(), field.getTextContent());
				}
			}
			return vm;
		} catch (Exception e) {
			throw new IllegalArgumentException("元数据xml格式不正确", e);
		}
	}

	private static void fields(StringBuilder xml, String indent, Map<String, String> values) {
		for (Map.Entry<String, String> value : new TreeMap<String, String>(values).entrySet()) {
			xml.append(indent).append('<').append(value.getKey()).append('>')
					.append(VMDomain.escape(value.getValue() == null ? "" : value.getValue())).append("</")
					.append(value.getKey()).append(">\n");
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}
}
