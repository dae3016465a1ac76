/*
 * A Modbus service that gives out channels which share one TCP master connection to a gateway
 * whose address comes from a parent ExtDeviceModbus. A single daemon worker thread runs all
 * transactions one at a time. A channel's connect goes through _connect, which creates the request
 * queue and poller list on first use, opens the connection, starts the worker and raises a
 * reference count; closing the last channel, or CTRL_Stop, stops the worker. send appends requests
 * to the queue and registerPoller adds periodic requests. The worker serves queued requests before
 * due pollers, and reports every outcome through TransactionComplete callbacks on its own thread.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.modbus.ModbusChannel;
import com.welrator.modbus.ModbusChannelFactory;
import com.welrator.modbus.TransactionComplete;
import com.welrator.modbus.def.ModbusDef;
import com.welrator.ser2net.S2NServiceSERIAL;
import com.welrator.serial.SerialParams;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.net.TCPMasterConnection;

public class ExtServiceModbus extends ExtService implements ModbusChannelFactory, Runnable {

	protected static final Logger log=Logger.getLogger(ExtServiceModbus.class);
	
	/**
	 * Gateway TCP port; _connect refuses to connect while it is zero or negative.
	 */
	protected int port=0;
	
	/**
	 * The baud, flow, databits, stopbits and parity accessors all delegate here, so replacing the
	 * object with setSerialParams changes what they read and write.
	 */
	protected SerialParams serialParams=new SerialParams();
	
	public ExtServiceModbus(int port, String name, String descr){
		super("ModBus", name, descr);
		this.port=port;
		postInit();
	}

	/**
	 * Takes name, description and port from a serial bridge service.
	 */
	public ExtServiceModbus(S2NServiceSERIAL s) {
		super("ModBus",s.getName(),s.getDescription());
		this.port=s.getPort();
		postInit();
	}

	/**
	 * Only a parent of type ExtDeviceModbus supplies an address; any other parent gives null,
	 * which makes _connect throw UnknownHostException.
	 */
	public InetAddress getAddress(){
		EibObj p=getParent();
		if(p instanceof ExtDeviceModbus){
			return ((ExtDeviceModbus)p).getAddress();
		}
		return null;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	public SerialParams getSerialParams() {
		return serialParams;
	}

	public void setSerialParams(SerialParams serialParams) {
		this.serialParams = serialParams;
	}

	public int getBaud() {
		return serialParams.getBaud();
	}

	public void setBaud(int baud) {
		serialParams.setBaud(baud);
	}

	public int getFlow() {
		return serialParams.getFlow();
	}

	public void setFlow(int flow) {
		serialParams.setFlow(flow);
	}

	public int getDatabits() {
		return serialParams.getDatabits();
	}

	public void setDatabits(int databits) {
		serialParams.setDatabits(databits);
	}

	public int getStopbits() {
		return serialParams.getStopbits();
	}

	public void setStopbits(int stopbits) {
		serialParams.setStopbits(stopbits);
	}

	public int getParity() {
		return serialParams.getParity();
	}

	public void setParity(int parity) {
		serialParams.setParity(parity);
	}

	private transient PropertyIface[] properties=null;
	/**
	 * Built once, lazily; the method is synchronized so concurrent first calls share one array,
	 * and the field is transient so the array is not serialized.
	 */
	public synchronized PropertyIface[] getProperties() {
		if(properties==null){
			properties=new PropertyIface[]{
					new PropertyHelper(this,
							"SerialParams",
							"Serial Params",
							"Serial Port Parameters",
							"Serial Port Parameters")
			};
		}
		return properties;
	}

	@Override
	public void onCtrl(long hint, int event, Object data, int ttl) {
		super.onCtrl(hint, event, data, ttl);
		// On CTRL_Stop the worker is stopped regardless of the reference count, and waited for, so
		// a channel that connects again gets a new worker and connection.
		if(event==CTRL_Stop){
			_close(true, true);
		}
	}

	/**
	 * One periodic request bound to the channel that registered it; it is next due at
	 * lastPoll+pollInterval.
	 */
	private class ModbusPoller{
		ModbusRequest pollRequest;
		TransactionComplete async;
		long pollInterval;
		long lastPoll;
		ModbusChannel channel;
		ModbusPoller(ModbusChannel channel, ModbusRequest pollRequest, TransactionComplete async, long pollInterval){
			this.channel=channel;
			this.pollRequest=pollRequest;
			this.async=async;
			this.pollInterval=pollInterval;
			// lastPoll starts at a random point up to one interval in the past, so pollers
			// registered together fire at different times; with pollInterval 1000 and a random
			// 300, the first poll is due 700 ms after registration. registerPoller keeps the
			// interval at 50 or more, so nextInt gets a positive bound.
			this.lastPoll=System.currentTimeMillis()-new Random().nextInt((int)pollInterval); //Spred Interval in the Past!
		}
	}
	
	/**
	 * A per-caller handle on the shared connection; connected records whether this handle holds
	 * one reference from _connect.
	 */
	protected class ModbusChannelImpl implements ModbusChannel{

		boolean connected=false;

		private ModbusChannelImpl(){}
		
		/**
		 * If _connect throws, connected stays false and no reference was counted, so a later
		 * connect can try again.
		 */
		public void connect() throws IOException, InterruptedException {
			if(isConnected()) return;

			_connect(this);
			
			synchronized (this) {
				connected=true;
			}
		}

		/**
		 * The request only joins the queue here; the worker sends it later and reports the result
		 * through async. Throws when the handle is not connected or no queue exists yet.
		 */
		public void send(ModbusRequest req, TransactionComplete async) throws IOException {
			if(!isConnected()) throw new IOException("Not Connected!");
			QueueItem qi=new QueueItem(req, async);
			if(!enqueue(qi)){
				throw new IOException("Worker not Running!");
			}
		}

		public boolean isInput() {
			return false;
		}

		public boolean isOutput() {
			return false;
		}

		/**
		 * True only when this handle holds a reference and the shared TCP connection is also up.
		 */
		public boolean isConnected() {
			synchronized (this) {
				if(!connected) return false;
			}
			return _isConnected();
		}

		/**
		 * Clearing the flag under the lock makes repeated close calls release the reference only
		 * once. This handle's pollers are removed before the release, and _close waits for the
		 * worker if this was the last reference.
		 */
		public void close() {
			synchronized (this) {
				if(!connected) return;
				connected=false;
			}
			_unregisterPollers(this);
			_close(false, true);
		}

		public InputStream getInputStream() throws IOException {
			return null;
		}

		public OutputStream getOutputStream() throws IOException {
			return null;
		}

		/**
		 * Does nothing if no channel has connected yet, because the poller list is created in
		 * _connect.
		 */
		public void registerPoller(ModbusRequest pollReq,
				TransactionComplete async, long pollInterval) {
			// Intervals at or below 50 ms become 50; for example 10 becomes 50.
			if(pollInterval<=50){ //min interval is 50ms.
				pollInterval=50L;
			}
			ModbusPoller poller=new ModbusPoller(this, pollReq, async, pollInterval);
			_registerPoller(poller);
		}

		public void unregisterPollers() {
			_unregisterPollers(this);
		}
		
	}
	
	public Channel getChannel(boolean connect) throws IOException,
			InterruptedException {
		// Each call returns a new handle; the connection is opened only when connect is true.
		ModbusChannelImpl channel=new ModbusChannelImpl();
		if(connect){
			channel.connect();
		}
		return channel;
	}
	
	public void releaseChannel(Channel channel) {
		channel.close();
	}

	/**
	 * connection, refCount and worker are read and written under this object's monitor. queue and
	 * pollers are guarded by their own monitors, and the queue monitor is also what the worker
	 * waits on.
	 */
	private transient volatile TCPMasterConnection connection=null;
	private transient volatile int refCount=0;
	private transient volatile Thread worker=null;
	private transient volatile LinkedList<QueueItem> queue=null;
	private transient volatile LinkedList<ModbusPoller> pollers=null;
	
	/**
	 * Order matters: lists first, then the project check, then the connection, then the worker,
	 * and refCount is raised last so a failure in any earlier step counts no reference.
	 */
	private synchronized void _connect(ModbusChannelImpl channel) throws IOException, InterruptedException {
			// The lists are kept when the worker stops, so enqueue and _registerPoller keep
			// working across restarts.
			if(queue==null) queue=new LinkedList<QueueItem>();
			if(pollers==null) pollers=new LinkedList<ModbusPoller>();
			if(!getProject().isRunning()){
				throw new IOException("Controller is not running! Cannot create channel!");
			}
			
			// A new connection is built only on first use or after the worker cleared the field on
			// stop.
			if(connection==null){
				if(getRtLogDetails()>=3&&getProject()!=null){
					getProject().rtLog(getRtLogLevel(), this,"Create ModBus Connection to remote ModBus GW!");
				}
				InetAddress addr=getAddress();
				if(addr==null){
					if(getRtLogDetails()>=0&&getProject()!=null){
						getProject().rtLog(getRtLogLevel(), this,"Remote IP Address is invalid!");
					}
					throw new UnknownHostException("Remote Host Address is invalid!");
				}
				if(getPort()<=0){
					if(getRtLogDetails()>=0&&getProject()!=null){
						getProject().rtLog(getRtLogLevel(), this,"Remote IP Port is invalid!");
					}
					throw new UnknownHostException("Remote Host Port is invalid!");
				}
				connection=new TCPMasterConnection(addr);
				connection.setPort(getPort());
			}
			if(!connection.isConnected()){
				// Connect timeout of 15 seconds.
				connection.setTimeout(15000);
				try {
					connection.connect();
				}catch (Exception e) {
					if(getRtLogDetails()>=0&&getProject()!=null){
						getProject().rtLog(getRtLogLevel(), this,"ModBus Connection connect failed! Msg:"+e.getMessage());
					}
					// IOException and InterruptedException are rethrown as they are; any other
					// exception is wrapped in an IOException.
					if(e instanceof IOException){
						throw (IOException)e;
					}
					if(e instanceof InterruptedException){
						throw (InterruptedException)e;
					}
					throw new IOException("Unable to connect to ModBus Gateway: "+e.getMessage(), e);
				}
			}
			// A new worker is started only when none is running, for example after _close cleared
			// the field.
			if(worker==null){
				worker=new Thread(this, "ModBus.Wrkr");
				worker.setDaemon(true);
				worker.start();
				Thread.yield();
			}
			refCount++;
	}

	/**
	 * Releases one reference. When force is set or the count reaches zero, the count is reset,
	 * worker is nulled so the run loop's condition fails, and the thread is interrupted to wake it
	 * from wait or sleep; join then waits until it has closed the connection. With two channels,
	 * the first close goes 2 to 1 and keeps the worker; the second goes 1 to 0 and stops it.
	 */
	private void _close(boolean force, boolean join){
		Thread wt;
		synchronized (this) {
			refCount--;
			wt=worker;
			if(force||refCount<=0){
				refCount=0;
				worker=null;
				force=true;
			}
		}
		if(force&&wt!=null){
			wt.interrupt();
			if(join){
				try {
					wt.join();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	private synchronized boolean _isConnected() {
		if(connection==null){
			return false;
		}
		return connection.isConnected();
	}
	
	public void run() {
		log.info("ModBus.Wrk Started for "+getDisplayName());
		if(getRtLogDetails()>=3&&getProject()!=null){
			getProject().rtLog(getRtLogLevel(), this,"ModBus.Wrk Started!");
		}
		
		// Runs until the thread is interrupted or _close has nulled worker.
		while(!Thread.interrupted()&&worker!=null){
			// On a dropped link it retries every 10 seconds and fails all queued requests after
			// each failed attempt, so senders are not left waiting; pollers stay registered and
			// resume after reconnecting.
			if(!connection.isConnected()){
				log.info("ModBus.Wrk "+getDisplayName()+" was disconnected! Try to reconnect now!");
				try {
					connection.connect();
					log.info("ModBus.Wrk "+getDisplayName()+" reconnected!");
					continue;
				} catch (Exception ex) {
					log.error("ModBus.Wrk "+getDisplayName()+"Unable to reconnect! We must re-try after 10 seconds again! "+ex.getMessage());
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						break;
					}
					Exception e=new IOException("Connection is closed!");
					_failAll(e);
					continue;
				}
			}
			
			QueueItem qi=null;
			ModbusPoller poller=null;
			// Work is chosen while holding the queue monitor, so a notifyAll from enqueue cannot
			// be missed between the check and the wait.
			synchronized (queue) {
				// Queued requests come first; a poller runs only when the queue is empty.
				if(queue.isEmpty()){
					poller=_getNextFirePoller();
					long sleepFor = 1000;
					if(poller!=null){
						long now=System.currentTimeMillis();
						// If lastPoll is 10000, the interval is 500 and now is 10200, the wait is
						// 300 ms; zero or less means the poller is due and is kept. The cap of
						// 1000 ms matters because registering a poller does not notify the worker.
						sleepFor=(poller.lastPoll+poller.pollInterval)-now;
						if(sleepFor>0){
							poller=null;
							if(sleepFor>1000){
								sleepFor=1000;
							}
						}
					}
					if(poller==null){
						try {
							// wait releases the queue lock; after waking, the loop checks the
							// connection and the queue again.
							queue.wait(sleepFor);
						} catch (InterruptedException e) {
							break;
						}
						continue;
					}
				} else {
					qi=queue.removeFirst();
				}
			}
			// Runs outside the queue lock, so senders are not blocked during network I/O.
			if(qi!=null){
				_execute(qi);
			}
			if(poller!=null){
				_execute(poller);
			}
		}
		if(getRtLogDetails()>=3&&getProject()!=null){
			getProject().rtLog(getRtLogLevel(), this,"ModBus.Wrk Stop in progress...");
		}
		
		// Clearing the fields under this lock lets the next _connect build a fresh connection and
		// worker.
		synchronized(this){
			connection.close();
			worker=null;
			connection=null;
		}
		Exception e=new IOException("Connection is closed!");
		_failAll(e);
		if(getRtLogDetails()>=3&&getProject()!=null){
			getProject().rtLog(getRtLogLevel(), this,"ModBus.Wrk Stopped!");
		}
		log.info("ModBus.Wrk Stopped for "+getDisplayName());
	}
	
	/**
	 * The queue is copied and cleared under its lock, and the callbacks run after the lock is
	 * released, so slow callbacks do not block senders.
	 */
	private void _failAll(Exception e){
		LinkedList<QueueItem> tmp=new LinkedList<QueueItem>();
		synchronized (queue) {
			tmp.addAll(queue);
			queue.clear();
		}
		for(QueueItem qi: tmp){
			_fail(qi, e);
		}
	}
	
	private class QueueItem{
		
		ModbusRequest req;
		TransactionComplete async;
		
		QueueItem(ModbusRequest req, TransactionComplete async){
			this.req=req;
			this.async=async;
		}
		
	}
	
	/**
	 * Results go back through callbacks. A normal response calls onTransactionDone. An
	 * ExceptionResponse or a ModbusSlaveException calls onTransactionError. Not connected, a null
	 * response or any other throwable go through _fail to onTransactionException, and the last two
	 * also close the connection so the worker loop reconnects on its next pass. Exceptions from
	 * callbacks are ignored so the worker keeps running.
	 */
	private void _execute(QueueItem qi){
		ModbusTCPTransaction trans;
		TCPMasterConnection c;
		{
			// The field is read once into a local, since the worker's shutdown can null it.
			c=connection;
			if(c==null||!c.isConnected()){
				if(getRtLogDetails()>=0&&getProject()!=null){
					getProject().rtLog(getRtLogLevel(), this,"Send Failed: "+ModbusDef.toString(qi.req)+": Not Connected!");
				}
				_fail(qi, new IOException("Not Connected!"));
				return;
			}
			trans = new ModbusTCPTransaction(c);
			// Reconnecting is left to the worker loop rather than to each transaction.
			trans.setReconnecting(false);
		}
		trans.setRequest(qi.req);
		if(getRtLogDetails()>=3&&getProject()!=null){
			getProject().rtLog(getRtLogLevel(), this,"Prepare To Send: "+ModbusDef.toString(trans.getRequest()));
		}
		
		try{
			long delta=0;
				// Holds the start time; it is turned into elapsed time only when debug logging is
				// on.
				delta=System.currentTimeMillis();
				trans.execute();
				if( log.isDebugEnabled()){
					delta=System.currentTimeMillis()-delta;
					log.debug(
					"ModBus.Wrk._execute(" +
					" delta: "+delta+"ms."+
					" - "+getName()+"\n\tSended  : "+
					ModbusDef.toString(trans.getRequest())+"\n\tReceived: "+
					ModbusDef.toString(trans.getResponse()));
				}
			if(getRtLogDetails()>=2&&getProject()!=null){
				getProject().rtLog(getRtLogLevel(), this,"Sended: "+ModbusDef.toString(trans.getRequest()));
				getProject().rtLog(getRtLogLevel(), this,"Received: "+ModbusDef.toString(trans.getResponse()));
			}
			// A null response fails the request and closes the connection so the worker loop
			// reconnects.
			if(trans.getResponse()==null){
				log.warn("ModBus.Wrk._execute(...-"+getName()+") Received transaction with NULL response. This maybe is bug in modbus library! Let force reconnect!");
				_fail(qi, new IOException("No response!"));
				log.info("ModBus.Wrk._execute(...-"+getName()+") closing connection in order to force reconnect procedure!");
				try {
					connection.close();
				} catch (Throwable ignore) {}
				return;
			}
		}catch (ModbusSlaveException mse) {
			if(getRtLogDetails()>=0&&getProject()!=null){
				getProject().rtLog(getRtLogLevel(), this,"Sended: "+ModbusDef.toString(trans.getRequest()));
				getProject().rtLog(getRtLogLevel(), this,"Received Error: "+ModbusDef.toString(trans.getResponse()));
			}
			if(log.isDebugEnabled()){
				log.debug("ModBus.Wrk._execute(...-"+getName()+"): "+mse.getMessage()+"\n"+
					"Sended: "+ModbusDef.toString(trans.getRequest())+"\n"+
					"Received Error: "+ModbusDef.toString(trans.getResponse())+ 
					" - "+getName()
				);
			}
			if(qi.async!=null){
				try {
					qi.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				} catch (Throwable ignore) { }
			}
			return;			
		}catch (Throwable t) {
			if(getRtLogDetails()>=0&&getProject()!=null){
				getProject().rtLog(getRtLogLevel(), this,"Send Fail: "+ModbusDef.toString(trans.getRequest()));
				getProject().rtLog(getRtLogLevel(), this,"Send Exception: "+t.getMessage());
			}
			log.warn("ModBus.Wrk._execute(...-"+getName()+") failed! "+t.getMessage());
			Exception e;
			// A non-Exception throwable is wrapped so it fits the callback's Exception parameter.
			if(t instanceof Exception){
				e=(Exception)t;
			}else{
				e=new Exception(t.getMessage(), t);
			}
			_fail(qi, e);
			log.info("ModBus.Wrk._execute(...-"+getName()+") closing connection in order to force reconnect procedure!");
			try {
				connection.close();
			} catch (Throwable ignore) {}
			return;
		}
		if(qi.async!=null){
			if(trans.getResponse() instanceof ExceptionResponse){
				try {
					qi.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
				} catch (Throwable ignore) { }
			}else{
				try {
					qi.async.onTransactionDone(trans.getRequest(), trans.getResponse());
				} catch (Throwable ignore) { }
			}
		}		
	}
	
	/**
	 * Poll version of the request path. On a lost link it skips silently with no callback, and a
	 * null response closes the connection without any callback. Exceptions thrown by
	 * onTransactionDone or onTransactionError are reported back through onTransactionException.
	 */
	private void _execute(ModbusPoller poller){
			ModbusTCPTransaction trans;
			TCPMasterConnection c;
			{
				// lastPoll is updated before the connection check so a down link does not make the
				// same poller due again at once; with a 500 ms interval, the next try comes 500 ms
				// later.
				poller.lastPoll=System.currentTimeMillis();
				c=connection;
				if(c==null||!c.isConnected()){
					if(getRtLogDetails()>=2&&getProject()!=null){
						getProject().rtLog(getRtLogLevel(), this,"Poll Failed: "+ModbusDef.toString(poller.pollRequest)+": Not Connected!");
					}
					return;
				}
				trans = new ModbusTCPTransaction(c);
				trans.setReconnecting(false);
			}
			trans.setRequest(poller.pollRequest);
			
			try{
				long delta=0;
					delta=System.currentTimeMillis();
					trans.execute();
					if( log.isDebugEnabled()){
						delta=System.currentTimeMillis()-delta;
						log.debug(
							"ModBus.Wrk._execute("+
							" delta: "+delta+"ms.\n\tSended  : "+
							ModbusDef.toString(trans.getRequest())+"\n\tReceived: "+
							ModbusDef.toString(trans.getResponse())+" - "+getName()
						);
					}
				if(getRtLogDetails()>=3&&getProject()!=null){
					getProject().rtLog(getRtLogLevel(), this,"Poll Sended: "+ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this,"Poll Received: "+ModbusDef.toString(trans.getResponse()));
				}
				if(trans.getResponse()==null){
					log.warn("ModBus.Wrk._execute(poller-"+getName()+") Received transaction with NULL response. This maybe is bug in modbus library! Let force reconnect!");
					log.info("ModBus.Wrk._execute(pooler-"+getName()+") closing connection in order to force reconnect procedure!");
					try {
						connection.close();
					} catch (Throwable ignore) {}
					return;
				}
			}catch (ModbusSlaveException mse) {
				if(getRtLogDetails()>=3&&getProject()!=null){
					getProject().rtLog(getRtLogLevel(), this,"Poll Sended: "+ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this,"Poll Received Error: "+ModbusDef.toString(trans.getResponse()));
				}
				if(log.isDebugEnabled()){
					log.debug("ModBus.Wrk._execute(pooler-"+getName()+"): "+mse.getMessage()+"\n"+
						"Poll Sended: "+ModbusDef.toString(trans.getRequest())+"\n"+
						"Poll Received Error: "+ModbusDef.toString(trans.getResponse())+
						" - "+getName()
					);
				}
				if(poller.async!=null){
					try {
						poller.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
					} catch (Throwable ignore) { }
				}
				return;
			}catch (Throwable t) {
				if(getRtLogDetails()>=2&&getProject()!=null){
					getProject().rtLog(getRtLogLevel(), this,"Poll Fail: "+ModbusDef.toString(trans.getRequest()));
					getProject().rtLog(getRtLogLevel(), this,"Poll Exception: "+t.getMessage());
				}
				log.warn("ModBus.Wrk._execute(pooler-"+getName()+") failed! "+t.getMessage());
				if(poller.async!=null){
					Exception e;
					if(t instanceof Exception){
						e=(Exception)t;
					}else{
						e=new Exception(t.getMessage(), t);
					}
					try {
						poller.async.onTransactionException(poller.pollRequest, e);
					} catch (Throwable ignore) { }
				}
				log.info("ModBus.Wrk._execute(pooler-"+getName()+") closing connection in order to force reconnect procedure!");
				try {
					connection.close();
				} catch (Throwable ignore) {}
				return;
			}
			if(poller.async!=null){
				if(trans.getResponse() instanceof ExceptionResponse){
					try {
						poller.async.onTransactionError(trans.getRequest(), (ExceptionResponse)trans.getResponse());
					} catch (Throwable t) {
						try{
							if(t instanceof Exception)
								poller.async.onTransactionException(trans.getRequest(), (Exception)t);
							else
								poller.async.onTransactionException(trans.getRequest(), new Exception(t.getMessage(), t));
						} catch (Throwable ignore){}
					}
				}else{
					try {
						poller.async.onTransactionDone(trans.getRequest(), trans.getResponse());
					} catch (Throwable t) {
						try{
							if(t instanceof Exception)
								poller.async.onTransactionException(trans.getRequest(), (Exception)t);
							else
								poller.async.onTransactionException(trans.getRequest(), new Exception(t.getMessage(), t));
						} catch (Throwable ignore){}
					}
				}
			}		
	}

	/**
	 * No-op when the request has no callback; exceptions from the callback are ignored.
	 */
	private void _fail(QueueItem qi, Exception e){
		if(qi.async==null) return;
		try {
			qi.async.onTransactionException(qi.req, e);
		} catch (Throwable e1) {}
	}
	
	/**
	 * The queue reference is read under this object's lock, and the method returns false until the
	 * first _connect has created it. notifyAll wakes a worker waiting for work.
	 */
	private boolean enqueue(QueueItem qi){
		LinkedList<QueueItem> q;
		synchronized (this) {
			q=queue;
		}
		if(q==null) return false;
		synchronized (q) {
			q.addLast(qi);
			q.notifyAll();
		}
		return true;
	}

	/**
	 * Silently does nothing before the poller list exists.
	 */
	private void _registerPoller(ModbusPoller poller){
		LinkedList<ModbusPoller> p;
		synchronized (this) {
			p=pollers;
		}
		if(p==null) return;
		synchronized (p) {
			p.add(poller);
		}
	}

	/**
	 * Matches by identity, so pollers of other channels stay.
	 */
	private void _unregisterPollers(ModbusChannel channel){
		LinkedList<ModbusPoller> ps=pollers;
		if(ps==null) return;
		synchronized (ps) {
			Iterator<ModbusPoller> iter=ps.iterator();
			while(iter.hasNext()){
				ModbusPoller poller=iter.next();
				if(poller.channel==channel){
					iter.remove();
				}
			}
		}
	}

	/**
	 * A linear scan for the poller with the earliest due time, lastPoll+pollInterval; on a tie the
	 * earlier list entry wins. If A is due at 1500 (1000+500) and B at 1400 (1200+200), B is
	 * returned. Returns null when there are no pollers.
	 */
	private ModbusPoller _getNextFirePoller(){
		LinkedList<ModbusPoller> ps=pollers;
		if(ps==null) return null;
		ModbusPoller res=null;
		synchronized (ps){
			for(ModbusPoller p:ps){
				if(res==null){
					res=p;
					continue;
				}
				if((p.lastPoll+p.pollInterval)<(res.lastPoll+res.pollInterval)){
					res=p;
				}
			}
		}
		return res;
	}
}
