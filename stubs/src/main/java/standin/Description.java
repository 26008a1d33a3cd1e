package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in MCD server: reads an ECU description (XML) into a link: the database location
 * (access key, functional classes, services, jobs, trouble codes), protocol parameters, flash
 * sessions and the simulated ECU's answer table. The format is described in stubs/ecu/README.md.
 */
final class Description {
	private final DbLocation location = new DbLocation();

	private Description() {
	}

	static Link read(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		Description d = new Description();
		DbLocation loc = d.location;
		loc.baseVariant = root.getAttribute("base");
		loc.variant = attr(root, "variant", loc.baseVariant);
		loc.protocol = root.getAttribute("protocol");
		loc.objectType = "true".equals(attr(root, "isBaseVariant", "true")) ? DbLocation.BASE_VARIANT : DbLocation.VARIANT;
		Ecu ecu = new Ecu();
		Link link = new Link(loc, ecu);
		for (Element e : children(root, null)) {
			switch (e.getTagName()) {
			case "class":
				DbLocation.DbClass c = new DbLocation.DbClass();
				c.name = e.getAttribute("name");
				loc.classes.add(c);
				for (Element p : children(e, null)) {
					c.primitives.add(d.primitive(p, c));
				}
				break;
			case "service":
			case "job":
				d.primitive(e, null);
				break;
			case "dtc":
				DbLocation.Dtc dtc = new DbLocation.Dtc();
				dtc.name = e.getAttribute("name");
				dtc.code = Hex.number(e.getAttribute("code")).longValue();
				dtc.display = attr(e, "display", dtc.name);
				dtc.text = e.getAttribute("text");
				dtc.level = Hex.number(attr(e, "level", "0")).longValue();
				loc.dtcs.add(dtc);
				break;
			case "comparam":
				DbParam cp = param(e);
				link.comParamDefs.add(cp);
				comParamValues(link, cp, e);
				break;
			case "flash":
				Flash f = flash(e);
				link.flashes.put(f.name, f);
				break;
			case "answer":
				ecu.add(Hex.parse(e.getAttribute("request")), Hex.parse(e.getAttribute("response")));
				break;
			default:
				throw new IllegalArgumentException("unknown element " + e.getTagName());
			}
		}
		for (DbPrimitive job : loc.jobs) {
			for (String name : job.flashSession == null ? new String[0] : new String[] { job.flashSession }) {
				if (!link.flashes.containsKey(name)) {
					throw new IllegalArgumentException("job " + job.name + ": no flash session " + name);
				}
			}
		}
		return link;
	}

	private static void comParamValues(Link link, DbParam cp, Element e) throws Exception {
		if (e.hasAttribute("value")) {
			Value v = new Value(cp.dataType);
			v.setValueAsString(e.getAttribute("value"));
			link.comParams.put(cp.name, v);
		}
		List<Element> kids = children(e, "comparam");
		for (int i = 0; i < kids.size(); i++) {
			comParamValues(link, cp.children.get(i), kids.get(i));
		}
	}

	private DbPrimitive primitive(Element e, DbLocation.DbClass inClass) {
		String name = e.getAttribute("name");
		DbPrimitive p = location.find(name);
		if (p == null) {
			p = new DbPrimitive();
			p.name = name;
			p.semantic = e.getAttribute("semantic");
			p.apiExecutable = !"false".equals(e.getAttribute("executable"));
			if (e.getTagName().equals("job")) {
				p.javaClass = e.getAttribute("class");
				p.flashSession = e.hasAttribute("flash") ? e.getAttribute("flash") : null;
				location.jobs.add(p);
				DbPrimitive.DbResponse out = new DbPrimitive.DbResponse();
				out.name = name + "_Result";
				p.responses.add(out);
				for (Element part : children(e, null)) {
					params(part, part.getTagName().equals("input") ? p.request : out.params);
				}
			} else {
				location.services.add(p);
				for (Element part : children(e, null)) {
					if (part.getTagName().equals("request")) {
						params(part, p.request);
					} else {
						DbPrimitive.DbResponse r = new DbPrimitive.DbResponse();
						r.name = attr(part, "name", (part.getTagName().equals("negative") ? "NR_" : "PR_") + name);
						r.type = part.getTagName().equals("negative") ? DbPrimitive.DbResponse.NEGATIVE : DbPrimitive.DbResponse.POSITIVE;
						params(part, r.params);
						p.responses.add(r);
					}
				}
			}
			for (String c : attr(e, "classes", "").split(",")) {
				addClass(p, c.trim());
			}
		}
		if (inClass != null && !p.classes.contains(inClass)) {
			p.classes.add(inClass);
		}
		return p;
	}

	private void addClass(DbPrimitive p, String className) {
		for (DbLocation.DbClass c : location.classes) {
			if (c.name.equals(className) && !p.classes.contains(c)) {
				p.classes.add(c);
				c.primitives.add(p);
			}
		}
	}

	private static void params(Element parent, List<DbParam> into) {
		for (Element e : children(parent, null)) {
			if (!e.getTagName().equals("text")) {
				into.add(param(e));
			}
		}
	}

	/** A parameter element: param, struct, list, mux (with case children), envdata or comparam. */
	static DbParam param(Element e) {
		DbParam p = new DbParam();
		p.name = e.getAttribute("name");
		p.semantic = e.getAttribute("semantic");
		switch (e.getTagName()) {
		case "struct":
		case "case":
			p.kind = DbParam.Kind.STRUCT;
			break;
		case "list":
			p.kind = DbParam.Kind.LIST;
			break;
		case "mux":
			p.kind = DbParam.Kind.MUX;
			break;
		case "envdata":
			p.kind = DbParam.Kind.ENVDATA;
			break;
		case "comparam":
			p.kind = children(e, "comparam").isEmpty() ? DbParam.Kind.LEAF : DbParam.Kind.STRUCT;
			break;
		default:
			p.kind = DbParam.Kind.LEAF;
		}
		p.type = Hex.number(attr(e, "type", p.kind == DbParam.Kind.LEAF || e.getTagName().equals("comparam") ? "0" : "17")).intValue();
		p.dataType = Integer.parseInt(attr(e, "dt", p.kind == DbParam.Kind.LEAF ? "11" : "255"));
		p.bytePos = Hex.number(attr(e, "pos", "0")).intValue();
		p.bitPos = (short) Integer.parseInt(attr(e, "bit", "0"));
		p.bitLength = Integer.parseInt(attr(e, "bits", "0"));
		boolean numeric = !Value.isBytes(p.dataType) && !Value.isText(p.dataType) && p.dataType != 255;
		p.byteLength = Hex.number(attr(e, "len", numeric && p.bitLength == 0 ? "1" : "-1")).longValue();
		if (e.hasAttribute("const")) {
			p.constant = Hex.number(e.getAttribute("const"));
		}
		p.defaultValue = e.hasAttribute("default") ? e.getAttribute("default") : null;
		p.min = e.hasAttribute("min") ? e.getAttribute("min") : null;
		p.max = e.hasAttribute("max") ? e.getAttribute("max") : null;
		p.unit = e.getAttribute("unit");
		p.entrySize = Integer.parseInt(attr(e, "size", "0"));
		for (Element t : children(e, "text")) {
			p.texts.put(Hex.number(t.getAttribute("coded")), t.getAttribute("value"));
		}
		params(e, p.children);
		return p;
	}

	private static Flash flash(Element e) {
		Flash f = new Flash();
		f.name = e.getAttribute("name");
		f.key = e.getAttribute("key");
		for (Element b : children(e, "block")) {
			Flash.Block block = new Flash.Block();
			block.name = b.getAttribute("name");
			block.longName = attr(b, "long", block.name);
			block.type = attr(b, "type", "CODE");
			block.addressOffset = Hex.number(attr(b, "offset", "0")).longValue();
			for (Element s : children(b, "segment")) {
				Flash.Segment seg = new Flash.Segment();
				seg.name = s.getAttribute("name");
				seg.start = Hex.number(attr(s, "start", "0")).longValue();
				seg.end = Hex.number(attr(s, "end", "-1")).longValue();
				seg.data = Hex.parse(s.getAttribute("data"));
				seg.uncompressed = Hex.number(attr(s, "uncompressed", "-1")).longValue();
				seg.compressed = Hex.number(attr(s, "compressed", "-1")).longValue();
				block.segments.add(seg);
			}
			for (Element s : children(b, "security")) {
				Flash.Security sec = new Flash.Security();
				sec.checksum = Hex.parse(s.getAttribute("checksum"));
				sec.signature = Hex.parse(s.getAttribute("signature"));
				block.securities.add(sec);
			}
			for (Element s : children(b, "ident")) {
				Flash.Ident ident = new Flash.Ident();
				ident.name = s.getAttribute("name");
				block.idents.add(ident);
			}
			f.blocks.add(block);
		}
		return f;
	}

	private static String attr(Element e, String name, String otherwise) {
		return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
