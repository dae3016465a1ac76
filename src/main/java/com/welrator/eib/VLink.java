package com.welrator.eib;

/**
 * A virtual link from a producer to a consumer. Each end is a project object id: a VDevice (with
 * the IODef node naming its output or input: id, name or short name), a SubGroup or Variable
 * (node null), or a DeviceObject (its sending group). converter, if set, converts the values.
 * Attaching to a project wires the ends when both resolve (createLink(), which may be called any
 * number of times); detach() unwires them.
 */
public class VLink extends EibObjLink {
	private static final long serialVersionUID = 1L;

	protected String producerIONode;
	protected String consumerIONode;
	protected EibVirtualConverter converter;

	public VLink(ObjId producerId, String _producerIONode, ObjId consumerId, String _consumerIONode) {
		this(producerId, _producerIONode, consumerId, _consumerIONode, null);
	}

	public VLink(ObjId producerId, String _producerIONode, ObjId consumerId, String _consumerIONode, EibVirtualConverter _converter) {
		super(ObjId.genId(), producerId, consumerId);
		producerIONode = _producerIONode;
		consumerIONode = _consumerIONode;
		converter = _converter;
		postInit();
	}

	public EibVirtualProducer getProducer() {
		return producerOf(getSrc(), producerIONode);
	}

	public EibVirtualConsumer getConsumer() {
		return consumerOf(getDst(), consumerIONode);
	}

	/**
	 * The producer of a link end: a VDevice's output named by node, a DeviceObject's sending
	 * group, or the object itself (SubGroup, Variable).
	 */
	static EibVirtualProducer producerOf(EibObj o, String node) {
		if (o instanceof VDevice) {
			EibVirtualDevice vdev = ((VDevice) o).getVDevice();
			return ((vdev != null) && (node != null)) ? vdev.getProducer(node) : null;
		}
		if (o instanceof DeviceObject) return ((DeviceObject) o).getSendGroup();
		if (o instanceof EibVirtualProducer) return (EibVirtualProducer) o;
		return null;
	}

	/**
	 * The consumer of a link end: a VDevice's input named by node, a DeviceObject's consumer, or
	 * the object itself (SubGroup, Variable).
	 */
	static EibVirtualConsumer consumerOf(EibObj o, String node) {
		if (o instanceof VDevice) {
			EibVirtualDevice vdev = ((VDevice) o).getVDevice();
			return ((vdev != null) && (node != null)) ? vdev.getConsumer(node) : null;
		}
		if (o instanceof DeviceObject) return ((DeviceObject) o).getConsumer();
		if (o instanceof EibVirtualConsumer) return (EibVirtualConsumer) o;
		return null;
	}

	/**
	 * Attaches the consumer to the producer; false when an end cannot be resolved. Linking an
	 * attached pair again only sets the converter again.
	 */
	public boolean createLink() {
		EibVirtualProducer p = getProducer();
		EibVirtualConsumer c = getConsumer();
		if ((p == null) || (c == null)) return false;
		p.addConsumer(c, converter);
		return true;
	}

	@Override
	protected void attach(EibObj parent) {
		super.attach(parent);
		if (getProject() != null) createLink();
	}

	@Override
	protected void detach() {
		EibVirtualProducer p = getProducer();
		EibVirtualConsumer c = getConsumer();
		if ((p != null) && (c != null)) p.removeConsumer(c);
		super.detach();
	}

	private static String end(EibObj o, ObjId id, String node) {
		String s = (o != null) ? o.getDisplayName() : "?" + id;
		return (node != null) ? s + "." + node : s;
	}

	@Override
	public String getDisplayName() {
		return end(getSrc(), srcId, producerIONode) + " -> " + end(getDst(), dstId, consumerIONode);
	}

	@Override
	public String toString() {
		return "VLink[ id=" + getId() + " " + srcId + "." + producerIONode + " -> " + dstId + "." + consumerIONode
			+ ((converter != null) ? " conv=" + converter : "") + " ]";
	}
}
