/*
 * Reads a heat meter through its parent M-Bus gateway over Modbus RTU. At construction the meter's
 * register list is loaded from MeterProperties, and each register becomes a Measure whose data
 * slot is chosen by the subclass's mbus id predicates. getCommands sorts the measures by address,
 * groups them into read-input-register requests of at most 30 registers, and caches the grouping
 * in m_commandsConfig. parse must then be called with an index into that same grouping, and it
 * decodes each measure whose address falls in the requested block into m_data. readData hands the
 * actual exchange to the gateway.
 */
package eu.evverix.remotecontrol.ehc602.devices.heatMeter;

import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusMasterRtuProtocol;
import eu.evverix.remotecontrol.ehc602.comm.modbus.ModbusProtocol;
import eu.evverix.remotecontrol.ehc602.config.storage.MeterProperties;
import eu.evverix.remotecontrol.ehc602.devices.BaseDevice;
import eu.evverix.remotecontrol.ehc602.devices.mbusGtw.GenericMbusGateway;
import eu.evverix.remotecontrol.ehc602.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.Vector;

public abstract class ResiHeatMeter extends GenericHeatMeter
{
    /**
     * Measure code 7 maps to slot 15 (15 + 0) and code 8 to slot 14 (15 + 0 - 1).
     */
    protected static final int EXTRA_DATA_STATE_OF_METER = 0;
    protected static final int BASE_EXTRA_DATA = 15;

    /**
     * Each row is {start register, register count} for one read command; it is built once by
     * prepareCommandsConfig and indexed by the command index passed to parse.
     */
    private int[][] m_commandsConfig = null;

    protected ArrayList<Measure> m_measures = null;
    /**
     * The last flow and return temperatures seen are kept across responses, so the difference in
     * slot 7 can be computed whichever of the two arrives second.
     */
    private float m_flowTemperature = 0;
    private float m_returnTemperature = 0;
    /**
     * Set once a cold-energy register is added; parseMeasure fills slot 1 only while it is true.
     */
    protected boolean m_hasColdEnergy = false;

    public ResiHeatMeter(int virtualAddress, int address, UUID uuid, String model,
            final String description, BaseDevice parent)
    {
        super(virtualAddress, address, uuid, model, 0, 0,
                description, parent);

        // Any parent that is not a GenericMbusGateway, not just a null one, ends in a
        // NullPointerException, so a constructed meter always has a gateway parent.
        if (m_parent != null && m_parent instanceof GenericMbusGateway)
        {
            Logger.log("Meter has parent a gateway with id: " +
                m_parent.getUUID().toString() + " with address: " +
                    m_parent.getAddress());
            m_measures = new ArrayList<Measure>();
            // addRegisters runs inside this constructor, so the subclass predicates it calls must
            // not rely on subclass instance fields, which are not yet initialised at that point.
            addRegisters();
        }
        else
        {
            throw new NullPointerException("Gateway is null");
        }
    }

    protected void initData()
    {
        super.initData();
        // No measure code feeds slots 8, 9 or 10, so they are marked unavailable right after the
        // base initialisation.
        m_data[8].setUnavailable();
        m_data[9].setUnavailable();
        m_data[10].setUnavailable();
    }
    
    public void addRegisters()
    {
        // Properties are looked up by the gateway's address, the gateway's own parent's address
        // and this meter's address; if none are found the meter keeps an empty measure list.
        MeterProperties meterProperties = new MeterProperties(m_parent.getAddress(), m_parent.getParent().getAddress(), m_address);
        if (meterProperties.isEmpty())
        {
            Logger.log("No properties file found for CDP meter at address: " + m_address, 3);
            return;
        }
        int numRegisters = meterProperties.getNumRegisters();
        for (int i = 0; i < numRegisters; i++)
        {
            addRegister(meterProperties.getAddress(i), meterProperties.getMeasure(i),
                    meterProperties.getMbusId(i), meterProperties.getDataType(i), meterProperties.getUom(i));
        }
    }

    public void addRegister(int _address, int _measure, int _mbusId, int _dataType, int _uom)
    {
        int dataId = -1;
        Measure measure = null;

        // Codes 1 to 6 are accepted only when the subclass recognises the mbus id for that
        // quantity, and code 1 goes to slot 0 for heat or slot 1 for cold. An unknown code or an
        // unmatched id leaves dataId at -1, and the register is dropped.
        switch (_measure)
        {
            case 1:
                if (isEnergyHeat(_mbusId))
                {
                    dataId = 0;
                }
                else if (isEnergyCold(_mbusId))
                {
                    m_hasColdEnergy = true;
                    dataId = 1;
                }
                break;
            case 2:
                if (isVolume(_mbusId))
                {
                    dataId = 2;
                }
                break;
            case 3:
                if (isPower(_mbusId))
                {
                    dataId = 3;
                }
                break;
            case 4:
                if (isVolumeFlow(_mbusId))
                {
                    dataId = 4;
                }
                break;
            case 5:
                if (isFlowTemperature(_mbusId))
                {
                    dataId = 5;
                }
                break;
            case 6:
                if (isReturnTemperature(_mbusId))
                {
                    dataId = 6;
                }
                break;
            case 7:
                dataId = ResiHeatMeter.BASE_EXTRA_DATA + ResiHeatMeter.EXTRA_DATA_STATE_OF_METER;
                break;
            case 8:
                dataId = ResiHeatMeter.BASE_EXTRA_DATA + ResiHeatMeter.EXTRA_DATA_STATE_OF_METER - 1;
                break;
        }

        if (dataId != -1)
        {
            measure = new Measure(_address, _dataType, _uom, dataId);
            m_measures.add(measure);
        }
    }

    protected abstract boolean isEnergyHeat(int _mbusId);
    protected abstract boolean isEnergyCold(int _mbusId);
    protected abstract boolean isVolume(int _mbusId);
    protected abstract boolean isPower(int _mbusId);
    protected abstract boolean isVolumeFlow(int _mbusId);
    protected abstract boolean isFlowTemperature(int _mbusId);
    protected abstract boolean isReturnTemperature(int _mbusId);
    
    public void parse(int _cmdIdx, byte[] _response) throws Exception
    {
        Measure measure = null;
        int startRegister = 0, numRegisters = 0;
        int[] response = null;
        // Only a ModbusMasterRtuProtocol is accepted; any other protocol, or a null parsed
        // response, raises an exception without touching m_data.
        if (getProtocol() instanceof ModbusMasterRtuProtocol)
        {
            response = ((ModbusMasterRtuProtocol)getProtocol()).parse(_response);
            if (response == null)
            {
                throw new Exception("Invalid response");
            }
            else
            {
                // m_commandsConfig is read directly here, so getCommands must have run before
                // parse and the index must name one of its rows.
                startRegister = m_commandsConfig[_cmdIdx][0];
                numRegisters = m_commandsConfig[_cmdIdx][1];

                // Every slot is cleared on the first command of a cycle, so slots not read by any
                // command stay unavailable after the cycle.
                for (int i = 0; _cmdIdx == 0 && i < m_data.length; i++)
                {
                    m_data[i].setUnavailable();
                }
                for (int i = 0; i < m_measures.size(); i++)
                {
                    measure = m_measures.get(i);
                    // A measure is decoded by each command whose block contains its start address;
                    // prepareCommandsConfig sizes each block to end at the last grouped measure's
                    // address plus its size.
                    if (inRange(measure.getAddress(), startRegister, numRegisters))
                    {
                        parseMeasure(measure, response, startRegister);
                    }
                }
            }
        }
        else
        {
            throw new Exception("Invalid protocol");
        }
    }

    /**
     * Dispatches on the slot chosen in addRegister. Energy, volume, power and flow values are
     * converted by the inherited converters according to the measure's unit code, while
     * temperatures are stored as read.
     */
    private void parseMeasure(Measure _measure, int[] _response, int _startRegister)
    {
        float tmpFloat = 0;
        int tmpInt = 0;
        switch (_measure.getDataId())
        {
            case 0:
                tmpFloat = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                tmpFloat = convertEnergy(tmpFloat,
                        _measure.getUom(), 1);
                m_data[0].setFloatValue(tmpFloat);
                break;
            case 1:
                if (m_hasColdEnergy)
                {
                    tmpFloat = extractFloat32(_measure.getAddress(), _response, _startRegister,
                            _measure.getDataType());
                    tmpFloat = convertEnergy(tmpFloat,
                            _measure.getUom(), 1);
                    m_data[1].setFloatValue(tmpFloat);
                }
                else
                {
                    m_data[1].setUnavailable();
                }
                break;
            case 2:
                tmpFloat = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                tmpFloat = convertVolume(tmpFloat,
                        _measure.getUom(), 1);
                m_data[2].setFloatValue(tmpFloat);
                break;
            case 3:
                tmpFloat = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                tmpFloat = convertPower(tmpFloat,
                        _measure.getUom(), 1);
                m_data[3].setFloatValue(tmpFloat);
                break;
            case 4:
                tmpFloat = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                tmpFloat = convertVolumeFlow(tmpFloat,
                        _measure.getUom(), 1);
                m_data[4].setFloatValue(tmpFloat);
                break;
            case 5:
                m_flowTemperature = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                m_data[5].setFloatValue(m_flowTemperature);
                // Slot 7 is flow minus return, using whatever the other temperature last held:
                // with return still 0, a flow of 70.0 gives 70.0, and a later return of 40.0
                // corrects it to 30.0.
                m_data[7].setFloatValue(m_flowTemperature - m_returnTemperature);
                break;
            case 6:
                m_returnTemperature = extractFloat32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                m_data[6].setFloatValue(m_returnTemperature);
                m_data[7].setFloatValue(m_flowTemperature - m_returnTemperature);
                break;
            case 14:
                tmpInt = extractBinary32(_measure.getAddress(), _response, _startRegister,
                        _measure.getDataType());
                Logger.log("Identification number of meter: " + tmpInt);
                m_data[14].setFloatValue(tmpInt);
                break; 
            case 15:
                tmpInt = extractBinary16(_measure.getAddress(), _response, _startRegister);
                break;
        }
    }

    /**
     * The range is half-open: a start of 100 with 4 registers accepts addresses 100 to 103.
     */
    private boolean inRange(int _address, int _startRegister, int _numRegisters)
    {
        boolean rval = false;
        if (_address >= _startRegister && _address < _startRegister + _numRegisters)
        {
            rval = true;
        }
        return rval;
    }

    private int extractBinary16(int _address, int[] _response, int _startRegister)
    {
        int value = 0;
        // The address is turned into an offset into the response array, whose element 0 is
        // _startRegister.
        int idx = _address - _startRegister;
        value = _response[idx];
        return value;
    }

    private int extractBinary32(int _address, int[] _response, int _startRegister, int _order)
    {
        long value = 0;
        int[] data = {0, 0};
        int idx = _address - _startRegister;
        // For plain binary, types 2 and 6 use word order 0 and types 5 and 7 use word order 1;
        // types 8 and 9 decode BCD in orders 0 and 1; any other type returns 0.
        switch(_order)
        {
            case 2:
            case 6:
                data[0] = _response[idx];
                data[1] = _response[idx + 1];
                value = ModbusProtocol.toLong(data, 0);
                break;
            case 5:
            case 7:
                data[0] = _response[idx];
                data[1] = _response[idx + 1];
                value = ModbusProtocol.toLong(data, 1);
                break;
            case 8:
                data[0] = _response[idx];
                data[1] = _response[idx + 1];
                value = ModbusProtocol.fromBCD(data, 0);
                break;
            case 9:
                data[0] = _response[idx];
                data[1] = _response[idx + 1];
                value = ModbusProtocol.fromBCD(data, 1);
                break;
        }
        Logger.log("Parsed binary32: " + value);
        // The long result is narrowed to int, keeping only its low 32 bits.
        return (int) value;
    }

    private float extractFloat32(int _address, int[] _response, int _startRegister, int _order)
    {
        float value = 0;
        int idx = _address - _startRegister;
        // Type 3 selects word order 1; every other type, including those that are not float types,
        // is read with order 0.
        if (_order == 3)
        {
            value = ModbusProtocol.toFloat(new int[]{_response[idx], _response[idx + 1]},
                    1);
        }
        else
        {
            value = ModbusProtocol.toFloat(new int[]{_response[idx], _response[idx + 1]},
                    0);
        }
        Logger.log("Register: " + idx + " raw data: " + Integer.toHexString(_response[idx]) +
                " " + Integer.toHexString(_response[idx + 1]) + " converted value = " + Float.toString(value));
        return value;
    }

    public byte[][] getCommands() throws Exception
    {
        // The grouping is built on the first call only, so measures added later are not included
        // in any command.
        prepareCommandsConfig();
        byte[][] rval = new byte[m_commandsConfig.length][];

        if (getProtocol() instanceof ModbusMasterRtuProtocol)
        {
            ModbusMasterRtuProtocol prot =
                    (ModbusMasterRtuProtocol) getProtocol();

            for (int i = 0; i < m_commandsConfig.length; i++)
            {
                // Requests are addressed to the gateway's address, not to m_address.
                rval[i] = prot.createReadInputRegisterCommand(this.m_parent.getAddress(),
                        m_commandsConfig[i][0],
                        m_commandsConfig[i][1]);
            }
        }
        else
        {
            throw new Exception("Invalid protocol");
        }
        return rval;
    }

    public boolean readData()
    {
        return this.readData(false);
    }

    public boolean readData(boolean _forced)
    {
        boolean rval = false;
        // The exchange is delegated to the gateway along with this meter; a parent that is not a
        // gateway yields false.
        if (m_parent instanceof GenericMbusGateway)
        {
            return ((GenericMbusGateway)m_parent).readData(this, _forced);
        }
        return rval;
    }

    // Groups the address-sorted measures into read commands of at most 30 registers each
    private void prepareCommandsConfig() throws Exception
    {
        Measure measure = null;
        int numRegisters = 30, deltaRegisters;
        int[] regs = null;
        Vector elements = null;

        if (m_commandsConfig == null)
        {
            elements = new Vector();
            // Sorting reorders m_measures in place, and the grouping below depends on ascending
            // addresses.
            Collections.sort(m_measures, new SortByAddress());
            regs = new int[2];          

            for (int i = 0; i < m_measures.size(); i++)
            {
                measure = m_measures.get(i);

                if (i == 0)
                {
                    regs[0] = measure.getAddress();
                    regs[1] = 0;
                }

                // The block length runs from the block's first address to the end of this measure.
                // For measures at 100, 110 and 129, each two registers long, the length is 2, then
                // 12, then 31; 31 exceeds 30, so [100, 12] is closed and [129, 2] is opened.
                deltaRegisters = measure.getAddress() - regs[0] + measure.getSizeInRegs();
                if (deltaRegisters <= numRegisters)
                {
                    regs[1] = deltaRegisters;
                }
                else
                {                    
                    elements.add(regs);
                    regs = new int[2];
                    regs[0] = measure.getAddress();
                    regs[1] = measure.getSizeInRegs();
                }
            }

            // With no measures, regs stays {0, 0} and is not added, so zero commands are produced;
            // otherwise this adds the final open block.
            if (regs[1] > 0)
            {
                elements.add(regs);
            }
            m_commandsConfig = new int[elements.size()][2];
            for (int i = 0; i < elements.size(); i++)
            {
                regs = (int[]) elements.get(i);
                m_commandsConfig[i][0] = regs[0];
                m_commandsConfig[i][1] = regs[1];
            }
        }
    }
}
