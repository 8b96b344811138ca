/*
 * Runs a unit of work on a new background thread and relays its outcome through a Handler made in
 * the constructor, bound to the constructing thread's Looper. run calls onWorkerRun, then posts
 * either a completed message with the results bundle or an error message with the exception,
 * always followed by a finish message. Progress can be posted from the work at any time. The
 * status listener receives these callbacks on the handler thread, and cancellation is only a flag
 * that the run code must poll.
 */
package it.miverix.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class Worker implements Runnable {

	/**
	 * Message codes read by the handler; finish is private because only run posts it.
	 */
	protected static final int HANDLER_ERROR = 2;  // stato errore
	protected static final int HANDLER_PROGRESS = 3;  // stato aggiornamento
	private static final int HANDLER_FINISH = 4;  // termine attività
	protected static final int HANDLER_COMPLETED = 1;  // stato completamento

	private WorkerListenerRun listenerRun=null; //listener per l'esecuzione
	private WorkerListenerStatus listenerStatus=null; //listener per lo stato	
	private Thread th=null; //thread in cui esegue
	private volatile boolean isCancel=false; //flag di cancellazione	
	private int id;  //identificativo del worker
	private Intent arguments; //parametri del worker
	Handler handler; // handler per la pubblicazione dei messaggi

	public Worker(int id,Intent arguments) {
		this.id=id;
		// The caller's intent is copied, and a null argument becomes an empty Intent, so arguments
		// is never null after construction.
		if (arguments!=null)
			this.arguments=new Intent(arguments);
		else
			this.arguments=new Intent();
		final Worker worker=this;
		handler=new Handler() {
			public void handleMessage(Message msg) {
				// Messages that arrive while no status listener is set are dropped.
				if (listenerStatus != null) {
					if (msg.what==HANDLER_COMPLETED) {
						listenerStatus.onWorkerComplete(worker, worker.arguments,msg.getData());
					} else if (msg.what==HANDLER_ERROR) {
						Bundle bundle=msg.getData();
						// The exception travels as a Serializable inside the message bundle.
						listenerStatus.onWorkerError(worker, worker.arguments,(Exception)bundle.getSerializable("onWorkerError.error"));
					} else if (msg.what==HANDLER_PROGRESS) {
						Bundle bundle=msg.getData();
						listenerStatus.onWorkerProgress(worker, worker.arguments,bundle,bundle.getString("progressMessage"),bundle.getInt("progressValue"));
					} else if (msg.what==HANDLER_FINISH) {
						listenerStatus.onWorkerFinish(worker, worker.arguments);
					}
				}
			}
		};
	}

	//notifico a gli eventuali listener l'evento onWorkerFinish
	private void onWorkerFinish() {
		Message msg=new Message();
		msg.what=HANDLER_FINISH;
		handler.sendMessage(msg);
	}

	//esegue worker
	public void run() {
		Bundle results=new Bundle();
		Exception error=null;
		try {
			onWorkerRun(results);
		} catch (Exception e) {
			error=e;
		}
		// Completed or error is posted before finish on the same handler, so listeners see them in
		// that order.
		if (error==null)
			onWorkerComplete(results);
		else
			onWorkerError(error);
		onWorkerFinish();
		// Clearing th makes isStarted false again, which re-enables setArguments.
		th=null;
	}

	protected void onWorkerError(Exception error) {
		Message msg=new Message();
		Bundle data=new Bundle();
		data.putSerializable("onWorkerError.error", error);
		msg.what=HANDLER_ERROR;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public void sendWorkerProgress(Bundle bundle) {
		// Sends a null message text and a value of 0.
		sendWorkerProgress(bundle,null,0);
	}
	public void sendWorkerProgress(Bundle bundle,String progressMessage,int progressValue) {
		Message msg=new Message();
		if (bundle==null) {
			bundle=new Bundle();
		}
		// These keys are written into the caller's bundle and overwrite any existing entries with
		// the same names.
		bundle.putString("progressMessage", progressMessage);
		bundle.putInt("progressValue", progressValue);
		msg.what=HANDLER_PROGRESS;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	protected void onWorkerComplete(Bundle results) {
		Message msg=new Message();
		msg.what=HANDLER_COMPLETED;
		msg.setData(results);
		handler.sendMessage(msg);
	}

	/**
	 * Default behavior delegates to listenerRun; with none set it does nothing, and run then
	 * reports completion with an empty bundle.
	 */
	protected void onWorkerRun(Bundle bundle) throws Exception {
		if (listenerRun != null) {
			listenerRun.onWorkerRun(this, arguments,bundle);
		}
	}

	/**
	 * Resets the cancel flag and starts a new thread named after this object.
	 */
	public void start() {
		isCancel=false;
		th =new Thread(this);
		th.setName(this.toString());
		th.start();
	}

	/**
	 * Only sets the flag when started; the thread keeps running until the run code checks
	 * isCancelling.
	 */
	public void cancel() {
		if (this.isStarted())
			isCancel=true;
	}
	
	/**
	 * Returns false when interrupt throws, for example a NullPointerException when th is null
	 * because the worker never started or has finished.
	 */
	public boolean interrupt() {
		boolean retVal=true;
		try {
			th.interrupt();
		} catch (Exception e) {
			retVal=false;
		}
		return retVal;
	}

	public int getId() {
		return id;
	}

	public WorkerListenerRun getListenerRun() {
		return listenerRun;
	}

	public void setListenerRun(WorkerListenerRun listenerRun) {
		this.listenerRun = listenerRun;
	}

	public WorkerListenerStatus getListenerStatus() {
		return listenerStatus;
	}

	public void setListenerStatus(WorkerListenerStatus listenerStatus) {
		this.listenerStatus = listenerStatus;
	}

	public Intent getArguments() {
		return arguments;
	}

	public void setArguments(Intent arguments) {
		// Unlike the constructor, the given intent is stored as is, without copying or a null
		// check.
		if (isStarted()) throw new IllegalStateException("Impossibile cambiare gli argomenti dopo che il worker è iniziato");
		this.arguments = arguments;
	}

	public boolean isCancelling() {
		return isCancel;
	}

	public boolean isStarted() {
		return (th!=null);
	}

	/**
	 * Called on the worker thread; results filled here become the completed bundle, and a thrown
	 * exception is reported as an error.
	 */
	public interface WorkerListenerRun {
		void onWorkerRun(Worker worker,Intent arguments,Bundle results) throws Exception ;
	}
	/**
	 * All of these callbacks run on the thread that owns the handler.
	 */
	public interface WorkerListenerStatus {
		void onWorkerProgress(Worker worker,Intent arguments,Bundle bundle, String progressMessage,int progressValue);
		void onWorkerComplete(Worker worker,Intent arguments,Bundle results);
		void onWorkerFinish(Worker worker,Intent arguments);
		void onWorkerError(Worker worker,Intent arguments,Exception error);
	}
}
