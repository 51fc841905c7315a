/*
 * Defines a Binder IPC contract for chess analysis in another component: start analysis of a
 * position, fetch the current lines, stop, and shut down. RemoteAnalysisStub is the receiving
 * side, unpacking each transaction code into a call on its own implementation; RemoteAnalysisProxy
 * is the calling side, packing arguments into a Parcel and sending them with the matching code.
 * Both sides must agree on the descriptor, the codes 1 to 4 and the order in which values are
 * written and read.
 */
package app.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RemoteAnalysis extends IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class RemoteAnalysisStub extends Binder implements RemoteAnalysis
  {
    /**
     * Token written by every proxy call and checked by enforceInterface; both processes must use
     * the same string.
     */
    private static final String DESCRIPTOR = "com.example.analysis.IRemoteAnalysis";
    /** Construct the stub and attach it to the interface, so that local lookup finds it. */
    public RemoteAnalysisStub()
    {
      // Registering the descriptor lets queryLocalInterface return this object directly to callers
      // in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into a RemoteAnalysis interface,
     * generating a proxy if needed.
     */
    public static RemoteAnalysis asInterface(IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A local hit skips Parcel marshalling entirely; a remote binder gets a new proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof RemoteAnalysis))) {
        return ((RemoteAnalysis)iin);
      }
      return new RemoteAnalysisProxy(obj);
    }
    @Override public IBinder asBinder()
    {
      return this;
    }
    /** Runs the method that a proxy's transaction code names, with the arguments in its order. */
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        // Answers the framework's interface query with the descriptor, without an enforced token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case 1:
        {
          // Reads fen, the side number and the go command in the same order the proxy's analyze
          // writes them.
          data.enforceInterface(DESCRIPTOR);
          String fen = data.readString();
          int playSideNum = data.readInt();
          String goCommand = data.readString();
          this.analyze(fen, playSideNum, goCommand);
          // writeNoException marks success, so the proxy's readException returns normally.
          reply.writeNoException();
          return true;
        }
        case 2:
        {
          data.enforceInterface(DESCRIPTOR);
          List<String> _result = this.getAnalysisLines();
          reply.writeNoException();
          // Written after the no-exception marker, matching the proxy's readException followed by
          // createStringArrayList.
          reply.writeStringList(_result);
          return true;
        }
        case 3:
        {
          data.enforceInterface(DESCRIPTOR);
          this.shutdown();
          reply.writeNoException();
          return true;
        }
        case 4:
        {
          data.enforceInterface(DESCRIPTOR);
          this.stopAnalysis();
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    public static RemoteAnalysis getDefaultImpl()
    {
      return RemoteAnalysisProxy.defaultImpl;
    }
    private static class RemoteAnalysisProxy implements RemoteAnalysis
    {
      private IBinder remote;
      RemoteAnalysisProxy(IBinder remote)
      {
        this.remote = remote;
      }
      public IBinder asBinder()
      {
        return remote;
      }
      public void analyze(java.lang.String fen, int playSideNum, java.lang.String goCommand) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fen);
          _data.writeInt(playSideNum);
          _data.writeString(goCommand);
          boolean _status = remote.transact(1, _data, _reply, 0);
          // When the remote side reports the transaction unhandled and a default implementation is
          // registered, the call goes to that implementation locally.
          if (!_status && RemoteAnalysisStub.getDefaultImpl() != null) {
            RemoteAnalysisStub.getDefaultImpl().analyze(fen, playSideNum, goCommand);
            return;
          }
          // Rethrows an exception the remote side wrote into the reply, if any.
          _reply.readException();
        }
        finally {
          // Both parcels return to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      public void shutdown() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = remote.transact(3, _data, _reply, 0);
          if (!_status && RemoteAnalysisStub.getDefaultImpl() != null) {
            RemoteAnalysisStub.getDefaultImpl().shutdown();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public void stopAnalysis() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = remote.transact(4, _data, _reply, 0);
          if (!_status && RemoteAnalysisStub.getDefaultImpl() != null) {
            RemoteAnalysisStub.getDefaultImpl().stopAnalysis();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
           * Get current analysis lines
           */
      public java.util.List<java.lang.String> getAnalysisLines() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        java.util.List<java.lang.String> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Code 2 carries no arguments beyond the interface token.
          boolean _status = remote.transact(2, _data, _reply, 0);
          if (!_status && RemoteAnalysisStub.getDefaultImpl() != null) {
            return RemoteAnalysisStub.getDefaultImpl().getAnalysisLines();
          }
          _reply.readException();
          _result = _reply.createStringArrayList();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Stays null unless assigned; once set, unhandled transactions fall back to it.
       */
      public static RemoteAnalysis defaultImpl;
    }
  }
  public void analyze(java.lang.String fen, int playSideNum, java.lang.String goCommand) throws RemoteException;
  public void shutdown() throws RemoteException;
  public void stopAnalysis() throws RemoteException;
  /**
       * Get current analysis lines
       */
  public java.util.List<java.lang.String> getAnalysisLines() throws RemoteException;
}
